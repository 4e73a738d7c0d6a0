/*
 * Reads an XML stream of ApkInfo elements into a list of ApkInfo objects with a pull parser,
 * building one object per closing ApkInfo tag.
 */
package com.android.MiEasyMode.Common.ApkManager;

import android.util.Xml;

import com.android.MiEasyMode.Common.ApkManager.info.ApkInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ApkInfoParser {

    
    /**
     * The list is created at the initial START_DOCUMENT event, so the result is empty, not null,
     * when no ApkInfo element closes. A field tag met outside an ApkInfo element throws
     * NullPointerException, because apkInfo is null there.
     */
    public List parseApkInfos(InputStream inputStream) throws Exception{
        List apkInfoList = null;
        ApkInfo apkInfo = null;
        XmlPullParser parser = Xml.newPullParser();
        
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                apkInfoList = new ArrayList();
                break;
            case XmlPullParser.START_TAG:
                if(parser.getName().equals("ApkInfo")){
                    apkInfo = new ApkInfo();
                }else if(parser.getName().equals("PackageType")){
                    // Steps onto the tag's content: for <FileName>a.apk</FileName> the text is
                    // "a.apk", while an empty element lands on its end tag and sets null.
                    eventType = parser.next();
                    apkInfo.setPackageType(parser.getText());
                }else if(parser.getName().equals("PackageName")){
                    eventType = parser.next();
                    apkInfo.setPackageName(parser.getText());
                }else if(parser.getName().equals("FileName")){
                    eventType = parser.next();
                    apkInfo.setFileName(parser.getText());
                }else if (parser.getName().equals("HttpUrl")) {
                    eventType = parser.next();
                    apkInfo.setHttpUrl(parser.getText());
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().equals("ApkInfo")) {
                    apkInfoList.add(apkInfo);
                    apkInfo = null;
                }
                break;
            }
            
            eventType = parser.next();
        }
        
        return apkInfoList;
    }
}
