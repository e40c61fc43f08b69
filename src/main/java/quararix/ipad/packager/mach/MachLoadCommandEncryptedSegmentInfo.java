package quararix.ipad.packager.mach;

/**
 * 加密段信息加载命令
 * 
 *
 */
public class MachLoadCommandEncryptedSegmentInfo extends MachLoadCommand {

}
