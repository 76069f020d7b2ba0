// Stand-in for the Kingdee Cosmic platform (kd.bos): kind of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes { Default, Save }
