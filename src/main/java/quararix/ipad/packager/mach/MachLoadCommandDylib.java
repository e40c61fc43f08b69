package quararix.ipad.packager.mach;

/**
 * 动态库加载命令
 * 
 *
 */
public class MachLoadCommandDylib extends MachLoadCommand {

}
