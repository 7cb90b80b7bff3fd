/*
 * Holds one file entry as seen locally, on a server or in both places, together with its sync
 * decision and whether the user selected it.
 */
package com.vallador.wordtalk.common;

public class FileInfo {
	public String fileName;
	public long createDate;
	public long createDateServer;
	public TYPE fileType;
	public SYNC_TYPE syncType = SYNC_TYPE.SKIP;
	public String rev;
	public String path;
	public long size;
	public boolean selected = false;	//사용자가 선택한 파일들
	
	public enum SYNC_TYPE {
		SKIP, DOWN, UP, UNKNOWN
	}
	
	public enum TYPE {
		SERVER, LOCAL, BOTH
	}
	public FileInfo(TYPE fileType,String fileName,long createDate, SYNC_TYPE syncType){
		this.fileType = fileType;
		this.fileName = fileName;
		this.createDate = createDate;
		this.syncType = syncType;
		this.selected = false;
	}
	
	/**
	 * This constructor leaves fileType null and syncType at its default SKIP.
	 */
	public FileInfo(String fileName){
		this.fileName = fileName;
		this.selected = false;
	}

}
