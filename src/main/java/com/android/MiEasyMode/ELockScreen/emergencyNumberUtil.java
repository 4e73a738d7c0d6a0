/*
 * Keeps the emergency lock-screen setup in two SharedPreferences files. One holds the on/off flags
 * for the call, SMS and alarm actions, a first-setup flag, up to five SMS contacts, the SMS text,
 * a location flag and the call numbers. The other holds only the emergency switch. Each setter
 * writes one key and commits, and each getter reads it back with a fixed default. getNumbers and
 * saveNumbers reach the five SMS slots by index 0 to 4 and route to the per-slot methods.
 * isOneItemCheck combines the stored action flags with whether a first emergency number exists.
 */
package com.android.MiEasyMode.ELockScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.android.MiEasyMode.Common.app.AppLog;

public class emergencyNumberUtil {
	
	private Context mContext;
	
	private static final String LOCK_EMERGENCY_PEFERENCE = "LOCK_EMERGENCY_PEFERENCE";
    /**
     * Static, yet assigned in every constructor, so the static getFirstTime works only after some
     * instance has been built, and all instances share the file opened last.
     */
    private static SharedPreferences mLockprefer;
	/**
	 * A separate desktop settings file; the only key used here is SETTINGS_EMERGENCY_CALL.
	 */
	private SharedPreferences settingsPreferences;
    private static final int MODE_WORLD_READABLE = 1;
	public static final String DESKTOP_SETTINGS_PEFERENCE = "PREFERENCE_DESKTOP_SETTINGS";
	
	public emergencyNumberUtil(Context context)
	{
		mContext = context;
		mLockprefer = mContext.getSharedPreferences(LOCK_EMERGENCY_PEFERENCE, Context.MODE_PRIVATE);
		settingsPreferences = mContext.getSharedPreferences(DESKTOP_SETTINGS_PEFERENCE, Context.MODE_PRIVATE);
	}
	
	public void saveEmergencyState(int state)
	{
		Editor editor = mLockprefer.edit();
		editor.putInt("emergency_state", state);
		// commit writes synchronously and returns only once the value is stored, so a read
		// straight after sees the new value; every setter here follows the same edit, put, commit
		// pattern.
		editor.commit();
	}
	
	public void setFirstTime(int state)
	{
		Editor editor = mLockprefer.edit();
		editor.putInt("emergency_first_setting", state);
		editor.commit();
	}
	
	/**
	 * Action flags are stored as ints: 0 means off and any other value means on, since the readers
	 * only test against 0.
	 */
	public void setAlarmItem(int state){
		Editor editor = mLockprefer.edit();
		editor.putInt("sos_emergency_item", state);
		editor.commit();
	}
	
	public void setCallItem(int state){
		Editor editor = mLockprefer.edit();
		editor.putInt("call_emergency_item", state);
		editor.commit();
	}
	

	
	public void setSmsItem(int state){
		Editor editor = mLockprefer.edit();
		editor.putInt("sms_emergency_item", state);
		editor.commit();
	}
	
	public boolean hasSmsFirstContacts(){
		// An empty entry counts as no contact; because the getter's default is "", a slot that was
		// never set gives false.
		return null==getSmsFirstContacts()||getSmsFirstContacts().equals("")?false:true;
	}
	
	public boolean hasSmsSecondContacts(){
		return null==getSmsSecondContacts()||getSmsSecondContacts().equals("")?false:true;
	}
	
	public boolean hasSmsThirdContacts(){
		return null==getSmsThirdContacts()||getSmsThirdContacts().equals("")?false:true;
	}
	
	public boolean hasSmsFourthContacts(){
		return null==getSmsFourthContacts()||getSmsFourthContacts().equals("")?false:true;
	}
	
	public boolean hasSmsFifthContacts(){
		return null==getSmsFiveContacts()||getSmsFiveContacts().equals("")?false:true;
	}
	
	/**
	 * True if SMS slot order (0 to 4) holds a contact; any other order holds none.
	 */
	public boolean hasContacts(int order){
		return null==getNumbers(order)||getNumbers(order).equals("")?false:true;
	}
	
	/**
	 * True when at least one of the five SMS slots holds a non-empty entry.
	 */
	public boolean hasOneSmsContact(){
		return hasSmsFirstContacts()||hasSmsSecondContacts()||hasSmsThirdContacts()||hasSmsFourthContacts()||hasSmsFifthContacts();
	}
	
	public void setSmsFirstContacts(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("first_sms_num", number);
		editor.commit();
	}
	
	public void setSmsSecondContacts(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("second_sms_num", number);
		editor.commit();
	}
	
	public void setSmsthirdContacts(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("third_sms_num", number);
		editor.commit();
	}
	
	public void setSmsFourthContacts(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("fourth_sms_num", number);
		editor.commit();
	}
	
	public void setSmsFiveContacts(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("five_sms_num", number);
		editor.commit();
	}
	
	public void setSmsContext(String context)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("sms_context", context);
		editor.commit();
	}
	
	public void setSmsLocation(boolean flag)
	{
		Editor editor = mLockprefer.edit();
		editor.putBoolean("sms_location", flag);
		editor.commit();
	}
	
	/**
	 * Written to the desktop settings file, not the lock file, and read back with a default of
	 * true when it was never set.
	 */
	public void setEmergencySwitch(boolean flag)
	{
		Editor editor = settingsPreferences.edit();
		editor.putBoolean(SETTINGS_EMERGENCY_CALL, flag);
		editor.commit();
	}
	
	
	public static final String SETTINGS_EMERGENCY_CALL = "Settings_emergency_call";
	public boolean getEmergencySwitch(){
		return settingsPreferences.getBoolean(SETTINGS_EMERGENCY_CALL, true);
	}
	
	/**
	 * The default of 1 means setup is not yet finished; the finish button of setEmergencyItem
	 * stores 0.
	 */
	public static int getFirstTime()
	{
		return mLockprefer.getInt("emergency_first_setting", 1);
	}
	
	/**
	 * The alarm defaults to on (1), while call and SMS default to off (0), so before any choice is
	 * saved only the alarm counts as on.
	 */
	public int getAlarmItem(){
		return mLockprefer.getInt("sos_emergency_item", 1);

	}
	
	public int getCallItem(){
		return mLockprefer.getInt("call_emergency_item", 0);
	}
	
	public int getSmsItem(){
		return mLockprefer.getInt("sms_emergency_item", 0);
	}
	
	public String getSmsFirstContacts()
	{
		
		return mLockprefer.getString("first_sms_num", "");
	}
	
	public String getSmsSecondContacts()
	{
		return mLockprefer.getString("second_sms_num", "");
	}
	
	public String getSmsThirdContacts()
	{
		return mLockprefer.getString("third_sms_num", "");
	}
	
	public String getSmsFourthContacts()
	{
		return mLockprefer.getString("fourth_sms_num", "");
	}
	
	public String getSmsFiveContacts()
	{
		return mLockprefer.getString("five_sms_num", "");
	}
	
	/**返回联系人名字(电话)*/
	public String getNumbers(int order){
		// Orders outside 0 to 4 fall through to the empty string, which hasContacts reads as no
		// contact.
		switch(order){
		case 0:
			return getSmsFirstContacts();
		case 1:
			return getSmsSecondContacts();
		case 2:
			return getSmsThirdContacts();
		case 3:
			return getSmsFourthContacts();
		case 4:
			return getSmsFiveContacts();
		}
		return "";
	}
	
	/**只返回电话*/
	public String getNumbersOutOfName(int order){
		// Entries are read as name(number); for example "Home(12345)" gives "12345". The number
		// stands after the last "(", since a name may hold one too. The substring drops the last
		// character on the assumption that it is the closing parenthesis. An entry with no "("
		// comes back whole.
		String contact = getNumbers(order);
		int location = contact.lastIndexOf("(");
		String num = contact;
		if(location>=0){
			num = contact.substring(location+1, contact.length()-1);
		}
		AppLog.e("mq","getNumbersOutOfName-----contact ="+contact);
		AppLog.e("mq","getNumbersOutOfName-----location ="+location);
		AppLog.e("mq","getNumbersOutOfName-----num ="+num);
		
		return num;
		
	}
	
	public void saveNumbers(int order, String number){
		// Orders outside 0 to 4 match no case, so nothing is written.
		switch(order){
		case 0:
			setSmsFirstContacts(number);
			break;
		case 1:
			setSmsSecondContacts(number); 
		break; 
		case 2:
			setSmsthirdContacts(number);
		break;
		case 3:
			setSmsFourthContacts(number);
		break;
		case 4:
			setSmsFiveContacts(number);
		break;
		}
	}
	
	public String getSmsContext()
	{
		return (mLockprefer.getString("sms_context", ""));
	}
	
	public boolean getSmsLocation()
	{
		return mLockprefer.getBoolean("sms_location", false);
	}
	
	public void saveFirstEmergencyName(String name)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("first_emergency_name", name);
		editor.commit();
	}
	
	public void saveFirstEmergencyNum(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("first_emergency_num", number);
		editor.commit();
	}
	
	public void saveSecEmergencyNum(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("sec_emergency_num", number);
		editor.commit();
	}
	
	public void saveThirdEmergencyNum(String number)
	{
		Editor editor = mLockprefer.edit();
		editor.putString("third_emergency_num", number);
		editor.commit();
	}
	
	public String getFirstEmergencyName()
	{
		return (mLockprefer.getString("first_emergency_name", ""));
	}
	
	public String getFirstEmergencyNum()
	{
		return (mLockprefer.getString("first_emergency_num", ""));
	}
	
	public String getSecEmergencyNum()
	{
		return (mLockprefer.getString("sec_emergency_num", ""));
	}
	
	public String getThirdEmergencyNum()
	{
		return (mLockprefer.getString("third_emergency_num", ""));
	}
	
	/**
	 * Compares only with the first emergency number, not the second or third; number must not be
	 * null, since equals is called on it.
	 */
	public boolean isPhoneNumberExist(String number)
	{
		boolean flag = false;
		if (number.equals(getFirstEmergencyNum()))
		{
			flag = true;
		}
		
		return flag;
	}
	
	/**
	 * Same test as canChoiceCall: true when a non-empty first emergency number is stored.
	 */
	public boolean isThreeCalls()
	{
		return (getFirstEmergencyNum() != null && !getFirstEmergencyNum().equals(""));
	}
	
	public boolean canChoiceCall()
	{
		return (getFirstEmergencyNum() != null && !getFirstEmergencyNum().equals(""));
	}
	
	/**
	 * Call and SMS flags count only while a first emergency number exists, because they can still
	 * hold 1 after that number is gone. For example, call=1, sms=0 and alarm=0 give false with no
	 * first number and true with one set.
	 */
	public boolean isOneItemCheck(){
		if(canChoiceCall())
			return getCallItem()!=0||getSmsItem()!=0||getAlarmItem()!=0;
		else
			return getAlarmItem()!=0;
	}
	
	/**
	 * Logs the raw stored entry of each of the five slots, name included, under the tag mq.
	 */
	public void printSmsNumber(){
			AppLog.e("mq", "onClick-----getSmsFirstContacts ="+getNumbers(0));
			AppLog.e("mq", "onClick-----getSmsSecondContacts ="+getNumbers(1));
			AppLog.e("mq", "onClick-----getSmsThirdContacts ="+getNumbers(2));
			AppLog.e("mq", "onClick-----getSmsFourthContacts ="+getNumbers(3));
			AppLog.e("mq", "onClick-----getSmsFiveContacts ="+getNumbers(4));
			
	}
	
	

}
