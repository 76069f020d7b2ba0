// Stand-in for the Kingdee Cosmic platform (kd.bos): buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions { OKCancel, YesNo }
