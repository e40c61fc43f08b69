package quararix.ipad.packager.mach;

/**
 * UUID加载命令
 * 
 *
 */
public class MachLoadCommandUUID extends MachLoadCommand {

}
