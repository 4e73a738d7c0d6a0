package com.android.MiEasyMode.Common.ApkManager;

import android.util.Xml;

import com.android.MiEasyMode.Common.ApkManager.info.ApkInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ApkInfoParser {

    
    public List parseApkInfos(InputStream inputStream) throws Exception{
        List mApkInfoList = null;
        ApkInfo mApkInfo = null;
        XmlPullParser mParser = Xml.newPullParser();
        
        mParser.setInput(inputStream, "UTF-8");
        int eventType = mParser.getEventType();
        
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                mApkInfoList = new ArrayList();
                break;
            case XmlPullParser.START_TAG:
                if(mParser.getName().equals("ApkInfo")){
                    mApkInfo = new ApkInfo();
                }else if(mParser.getName().equals("PackageType")){
                    eventType = mParser.next();
                    mApkInfo.setPackageType(mParser.getText());
                }else if(mParser.getName().equals("PackageName")){
                    eventType = mParser.next();
                    mApkInfo.setPackageName(mParser.getText());
                }else if(mParser.getName().equals("FileName")){
                    eventType = mParser.next();
                    mApkInfo.setFileName(mParser.getText());
                }else if (mParser.getName().equals("HttpUrl")) {
                    eventType = mParser.next();
                    mApkInfo.setHttpUrl(mParser.getText());
                }
                break;
            case XmlPullParser.END_TAG:
                if (mParser.getName().equals("ApkInfo")) {
                    mApkInfoList.add(mApkInfo);
                    mApkInfo = null;
                }
                break;
            }
            
            eventType = mParser.next();
        }
        
        return mApkInfoList;
    }
}
