/*
 * Marks this load command kind; all behaviour comes from MachLoadCommand.
 */
package quararix.ipad.packager.mach;

public class MachLoadCommandDynamicLinkerName extends MachLoadCommand {

}
