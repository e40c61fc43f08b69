package quararix.ipad.packager.mach;

/**
 * 动态符号表加载命令
 * 
 *
 */
public class MachLoadCommandDynamicSymbolTable extends MachLoadCommand {

}
