package quararix.ipad.packager.mach;

/**
 * 符号表加载命令
 * 
 *
 */
public class MachLoadCommandSymbolTable extends MachLoadCommand {

}
