// Stand-in for the Kingdee Cosmic platform (kd.bos): how a shown form opens.
package kd.bos.form;

public enum ShowType { Modal, MainNewTabPage }
