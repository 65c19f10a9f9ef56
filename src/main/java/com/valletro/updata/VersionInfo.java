/*
 * Plain holder for version-file values; fields not found in the file stay null.
 */
package com.valletro.updata;

/**
 * 服务器上的版本信息
 */
public class VersionInfo {
	public String versionCode;
	public String upDateLog;
	public String downloadURL;
	public String apkName;
}
