/*
 * Declares the callbacks through which one component reports printing, login, password, query,
 * cancellation, Wi-Fi, brightness and logout events to an implementer, passing JSONObject payloads
 * for login, password, query and cancel.
 */
package com.pelledor.lib.ticketpos;

import org.json.JSONObject;

public interface CallBackValue {
	public void ckprint();
	public void setstopname(String stopname);
	public void fillnoprice();
	public void loginmesg(JSONObject jsonobject);
	public void setpwmesg(JSONObject jsonobject);
	public void changereprint(int Position);
	public void isprinting();
	public void wifiset(int set);
	public void settingdata(int set);
	public void querymesg(String Term,JSONObject jsonobject);
	public void cancel(JSONObject jsonobject,JSONObject ticket,String item,String money);
	public void SendMessageValue(String mes);
	public void setBrightness(int set);
	public void logout();
}
