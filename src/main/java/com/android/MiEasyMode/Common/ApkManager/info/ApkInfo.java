/*
 * Holds four strings describing an APK entry: a package type, package name, file name and HTTP
 * URL. They are set and read through plain accessors with no checks, so any field may stay null.
 */
package com.android.MiEasyMode.Common.ApkManager.info;

public class ApkInfo {
    private String packageType;
    private String packageName;
    private String fileName;
    private String httpUrl;

    public void setPackageType(String packageType){
        this.packageType=packageType;
    }

    public String getPackageType(){
        return this.packageType;
    }

    public void setHttpUrl(String httpUrl){
        this.httpUrl=httpUrl;
    }

    public String getHttpUrl(){
        return this.httpUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString()
    {
        // Fields are joined in a fixed order, and an unset field prints as the text null, e.g.
        // "packageType:null, packageName:a.b, fileName:null, httpUrl:null".
        StringBuilder sb = new StringBuilder();
        sb.append("packageType:").append(this.packageType);
        sb.append(", packageName:").append(this.packageName);
        sb.append(", fileName:").append(this.fileName);
        sb.append(", httpUrl:").append(this.httpUrl);
        return sb.toString();
    }
}
