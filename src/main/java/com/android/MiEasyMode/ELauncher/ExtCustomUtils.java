/*
 * Reads one boolean switch, ext_config_chinamobile, from a fixed XML file on the system partition
 * into a static field. Check is the entry point: it returns early when the file is absent, and
 * otherwise hands the file to decodeXmlFileExtendCustom. That method opens a pull parser and lets
 * readEasyModeConfigElement walk the whole document. The isReadXML flag means Check parses at most
 * once per process, whether the parse succeeded or failed.
 */
package com.android.MiEasyMode.ELauncher;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtCustomUtils {
    private static final String TAG = "ExtCustomUtils";
    private static final String EASY_MODE_CONFIG_FILE = "/system/etc/custom_config/app/Easymode/easymode_config.xml";

    private static boolean DEBUG = true;
    private static boolean isReadXML = false; // easymode_config.xml read flag
    //For China Mobile EasyMode Feature
    public static boolean ext_config_chinamobile = false;

    public static void Check(Context context){
        // easymode_config.xml existence check
        File easyModeConfigFile = new File(EASY_MODE_CONFIG_FILE);
        if(!easyModeConfigFile.exists()){
            if (DEBUG) Log.d(TAG,"file is not exist!");
            // The read flag stays false on this path, so a later call checks for the file again.
            return;
        }
        // easymode_config.xml read check
        if(!(isReadXML)) {
            boolean readResult = decodeXmlFileExtendCustom(context,easyModeConfigFile);
            if(readResult) {
                if (DEBUG) Log.d(TAG,"decodeXmlFileExtendCustom sucess!");
            }
        }
    }

    /**
     * Returns true only when the document was walked to its end; any of the listed exceptions is
     * logged and gives false. The read flag is set in both cases, including when this method is
     * called directly rather than through Check.
     */
    public static boolean decodeXmlFileExtendCustom(Context context, File xmlFile) {
        if (DEBUG) Log.d(TAG, "---decodeXmlFileExtendCustom()--");
        FileInputStream stream = null;
        XmlPullParser parser = null;
        boolean result = false;
        try {
            stream = new FileInputStream(xmlFile);
            parser = Xml.newPullParser();
            // A null encoding leaves the parser to detect the encoding from the stream.
            parser.setInput(stream, null);

            readEasyModeConfigElement(parser);
            result = true;
        } catch (NullPointerException e) {
            Log.e(TAG, "failed parsing " + xmlFile, e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed parsing " + xmlFile, e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "failed parsing " + xmlFile, e);
        } catch (IOException e) {
            Log.e(TAG, "failed parsing " + xmlFile, e);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "failed parsing " + xmlFile, e);
        }
        if(stream != null)
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        isReadXML = true;
        return result;
    }

    private static void readEasyModeConfigElement(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int type;
        String name = null;
        // Every start tag whose name attribute equals ext_config_chinamobile is checked, so a
        // later match overwrites an earlier one. Tags without that attribute are passed over.
        do {
            type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                String xmlNode = parser.getName();
                name = parser.getAttributeValue(null, "name");
                if ("ext_config_chinamobile".equals(name)) {
                    if ("bool".equals(xmlNode)) {
                        // Boolean.valueOf gives true only for the text "true" in any letter case:
                        // "TRUE" gives true and "1" gives false.
                        ext_config_chinamobile = Boolean.valueOf(parser.nextText());
                    } else {
                        if (DEBUG) Log.e(TAG, "other tyle=" + xmlNode);
                    }
                    if (DEBUG) Log.d(TAG, "ext_config_chinamobile=   " + ext_config_chinamobile);
                }
            }
        } while (type != XmlPullParser.END_DOCUMENT);
    }
}
