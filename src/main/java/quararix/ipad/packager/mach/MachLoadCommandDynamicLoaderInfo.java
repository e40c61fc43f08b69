package quararix.ipad.packager.mach;

/**
 * 动态库Info信息
 * 
 *
 */
public class MachLoadCommandDynamicLoaderInfo extends MachLoadCommand {

}
