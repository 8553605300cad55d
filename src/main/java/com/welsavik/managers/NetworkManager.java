/*
 * Sets up a device's Wi-Fi from the phone. It finds the device's ad-hoc network in a Wi-Fi scan,
 * joins open, WEP or WPA networks, and can return to the network it left. It then reads and writes
 * the device's Wi-Fi settings over HTTP. Scan results arrive through the inner WifiReceiver, which
 * refills the shared connections and signal_strength lists and answers the one callback left by
 * getDCMsInAdhocMode. The four public provisioning calls choose a path by model family: IDCM
 * models exchange JSON with /sys endpoints, and other models have their HTML page scraped and
 * receive the same form fields that page would post. initialize must run before toggling or
 * scanning, because it sets mainWifi and registers the receiver.
 */
package com.welsavik.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.android.volley.Request;
import com.lorribex.helpers.NetworkHelper;
import com.lorribex.service.ServiceAgentBase;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * Uses inherited helpers (sendStringRequest, sendRequest, sendJsonRequest, getEndpointUrl,
 * mapToQueryString, headersExtra) for device traffic. The shared instance from sharedInstance
 * holds the scan lists, cached provisioning replies, the saved network name and the pending scan
 * callback.
 */
public class NetworkManager extends ServiceAgentBase
{
	private static final String					TAG						= "NetworkManager";

	/**
	 * Sample device configuration page, used only by testWebPageParsing. Its script declares SSID,
	 * MAC, CLOUD_SERVER_TYPE, CLOUD_TYPES and SCAN_RESULTS between var SSID and var SCAN_COUNT,
	 * which is exactly the slice the page scraper cuts out. Its hidden form inputs carry the same
	 * field names that the web-page post and finalize methods send.
	 */
	private static final String TEST_RESPONSE_STRING =
	"<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\r\n" +
	"<html lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">\r\n" +
	"<head>\r\n" +
	"    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\r\n" +
	"    <meta http-equiv=\"Cache-Control\" content=\"no-cache\" />\r\n" +
	"    <meta http-equiv=\"Pragma\" content=\"no-cache\" />\r\n" +
	"    <meta http-equiv=\"Expires\" content=\"-1\" />\r\n" +
	"    <link rel=\"stylesheet\" type=\"text/css\" href=\"genie.css\" />\r\n" +
	"    <title>DCM Configuration</title>\r\n" +
	"    <script src=\"jquery-1.8.3.min.js\"></script>\r\n" +
	"\r\n" +
	"</head>\r\n" +
	"\r\n" +
	"<script>\r\n" +
	"var WPA_MIN_LEN = 8;\r\n" +
	"var WPA_MAX_LEN = 32;\r\n" +
	"var WEP_MIN_LEN = 5;\r\n" +
	"var WEP_MAX_LEN = 26;\r\n" +
	"var CHAR_VAL_MIN = 32;\r\n" +
	"var CHAR_VAL_MAX = 126;\r\n" +
	"\r\n" +
	"function getParameterByName(name) {\r\n" +
	"    name = name.replace(/[\\[]/, \"\\\\[\").replace(/[\\]]/, \"\\\\]\");\r\n" +
	"    var regex = new RegExp(\"[\\\\?&]\" + name + \"=([^&#]*)\"), \r\n" +
	"results = regex.exec(location.search);\r\n" +
	"    return results === null ? \"\" : decodeURIComponent(results[1].replace(/\\+/g, \" \"));\r\n" +
	"}\r\n" +
	"</script>\r\n" +
	"\r\n" +
	"<body>\r\n" +
	"    <a name=\"top\"></a>\r\n" +
	"    <div id=\"header\">\r\n" +
	"       <h2>Garage Door<br />Control Module Setup</h2>\r\n" +
	"    </div>\r\n" +
	"\r\n" +
	"    <div id=\"content\">\r\n" +
	" \r\n" +
	"<div id=\"statusDiv\"> \r\n" +
	"<span id=\"status\"></span> \r\n" +
	"</div>\r\n" +
	" \r\n" +
	"<div id=\"needConfigured\"> \r\n" +
	"<span class=\"instruct\">You need to configure your<br />Door Control Module</span> \r\n" +
	"<p style=\"margin-top:40px\" /> \r\n" +
	"<a class=\"button\" href=\"javascript:btnPressConfig()\">configure</a> \r\n" +
	"</div>\r\n" +
	" \r\n" +
	"<div id=\"areConfigured\"> \r\n" +
	"<span class=\"instruct\">Your Wi-Fi is configured to</span> \r\n" +
	"<p style=\"margin-top:10px\" /> \r\n" +
	"<span class=\"highlight\">HOMENETVZ</span> \r\n" +
	"<p style=\"margin-top:20px\" /> \r\n" +
	"<span class=\"instruct\">Service to Use is configured to</span> \r\n" +
	"<p style=\"margin-top:10px\" /> \r\n" +
	"<span class=\"highlight\" id=\"cloudType\">1</span> \r\n" +
	"<p style=\"margin-top:20px\" /> \r\n" +
	"Press \"connect\" button to update your device<span id=\"txtReturn\"> <br />and then press \"return\" to go back to the app</span>. \r\n" +
	"<p style=\"margin-top:30px\" /> \r\n" +
	"<a class=\"button\" href=\"javascript:btnPressChange()\">change</a> \r\n" +
	"&nbsp;&nbsp; \r\n" +
	"<a class=\"button\" href=\"javascript:btnPressConnect()\">connect</a> \r\n" +
	"&nbsp;&nbsp; \r\n" +
	"<a id=\"btnReturn\" class=\"button\" href=\"javascript:btnPressReturn()\">return</a> \r\n" +
	"</div>\r\n" +
	" \r\n" +
	"<div id=\"configuration\"> \r\n" +
	"<span class=\"instruct\">Enter new configuration below</span><br /> \r\n" +
	"<p style=\"margin-top:10px\" /> \r\n" +
	"<form method=\"POST\" name=\"frmProfileConnect\" action=\"profiles_add.html\"> <!-- processed by NWP http server --> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_US0\" value=\"1\" /> <!-- done provisioning flag --> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_S.D\" value=\"Station\" /> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_P.E\" value=\"1\" /> \r\n" +
	"</form>\r\n" +
	" \r\n" +
	"<form method=\"POST\" name=\"frmProfileAdd\" action=\"profiles_add.html\"> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_PRR\" value=\"1,2,3,4,5,6,7\" /> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_CST\" value=\"\" /> <!-- cloud selected --> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_P.A\" value=\"\" /> <!-- SSID --> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_P.B\" value=\"\" /> <!-- security type --> \r\n" +
	"<input type=\"hidden\" name=\"__SL_P_P.D\" value=\"7\" /> <!-- priority --> \r\n" +
	"<fieldset> \r\n" +
	"<legend>Configuration</legend> \r\n" +
	"<table id=\"wifiConfiguration\"> \r\n" +
	"<tr valign=\"top\"> \r\n" +
	"<td align=\"left\" colspan=\"1\"> \r\n" +
	"<p style=\"margin-top:10px\" /> \r\n" +
	"<b>Select Your Home Wi-Fi Network Name</b> \r\n" +
	"<p style=\"margin-top:4px\" /> \r\n" +
	"<span id=\"scan_results\"></span> \r\n" +
	"<div id=\"ssid_other_div\"> \r\n" +
	"<p style=\"margin-top:12px\" /> \r\n" +
	"<b>Other (for network not shown in list above)</b> \r\n" +
	"<p style=\"margin-top:4px\" /> \r\n" +
	"<input type=\"text\" name=\"ssid_other\" onchange=\"updateSSID(this.value,true)\" /> \r\n" +
	"</div>\r\n" +
	" \r\n" +
	"<p style=\"margin-top:20px\" /> \r\n" +
	"<b>Select your Home Wi-Fi Security Type (WPA2 is most common)</b> \r\n" +
	"<p style=\"margin-top:8px\" /> \r\n" +
	"<input type=\"radio\" name=\"secType\" value=\"2\"  onchange=\"updateSecurityType(this.value)\" checked /> &nbsp; WPA2 ASCII 8-32 char \r\n" +
	"<br /><br /><input type=\"radio\" name=\"secType\" value=\"1\"  onchange=\"updateSecurityType(this.value)\" /> &nbsp; WEP ASCII 5 or 13 char \r\n" +
	"<br /><br /><input type=\"radio\" name=\"secType\" value=\"1h\"  onchange=\"updateSecurityType(this.value)\" /> &nbsp; WEP HEX 10 or 26 char \r\n" +
	"<br /><br /><input type=\"radio\" name=\"secType\" value=\"0\" onchange=\"updateSecurityType(this.value)\" /> &nbsp; Open\r\n" +
	"<!-- \r\n" +
	"<br /><br /><input type=\"radio\" name=\"secType\" value=\"2h\"  onchange=\"updateSecurityType(this.value)\" /> &nbsp; WPA2 HEX 64 char\r\n" +
	"--> \r\n" +
	"<p style=\"margin-top:20px\" /> \r\n" +
	"<b>Enter your Home Wi-Fi Network Password</b> \r\n" +
	"<p style=\"margin-top:8px\" /> \r\n" +
	"<input type=\"password\" maxlength=\"66\" name=\"__SL_P_P.C\" /> \r\n" +
	"</td> \r\n" +
	"</tr> \r\n" +
	"</table>\r\n" +
	" \r\n" +
	"<table id=\"cloudConfiguration\"> \r\n" +
	"<tr valign=\"top\"> \r\n" +
	"<td align=\"left\" colspan=\"1\"> \r\n" +
	"<p style=\"margin-top:10px\" /> \r\n" +
	"<b>Choose which Cloud Service To Use - Default is used for all Cloud Services except Lowe\u2019s Iris</b> \r\n" +
	"<p style=\"margin-top:8px\" /> \r\n" +
	"<span id=\"cloud_types\"></span> \r\n" +
	"</td> \r\n" +
	"</tr> \r\n" +
	"</table> \r\n" +
	"</fieldset> \r\n" +
	"<p style=\"margin-top:40px\" /> \r\n" +
	"<a class=\"button\" href=\"javascript:btnPressCancel()\">cancel</a> \r\n" +
	"&nbsp;&nbsp; \r\n" +
	"<a class=\"button\" href=\"javascript:btnPressSave()\">&nbsp; save &nbsp;</a> \r\n" +
	"</form> \r\n" +
	"</div>\r\n" +
	"    </div>\r\n" +
	"\r\n" +
	"    <p style=\"margin-top:20px\">&nbsp;</p>\r\n" +
	"\r\n" +
	"    <div id=\"footer\"> \r\n" +
	"&nbsp; &nbsp; &copy; 2015-2017, All rights reserved. &nbsp; &nbsp; [006]  &nbsp; &nbsp; 02005E102030 &nbsp; 2.0.1       \r\n" +
	"    </div>\r\n" +
	"\r\n" +
	"<script type=\"text/javascript\">\r\n" +
	"\r\n" +
	"var fetchStatusCount = 0;\r\n" +
	"var fetchStatusFlag = 0;\r\n" +
	"\r\n" +
	"var timer = setInterval(fetchStatus, 5000);\r\n" +
	"\r\n" +
	"var URL_RELAUNCH_GENIE = \"aladdin-connect://relaunch-configuration\";\r\n" +
	"var URL_RELAUNCH_OHD = \"ohd-anywhere://relaunch-configuration\";\r\n" +
	"\r\n" +
	"var DEVICE_MODE = \"Access Point\";\r\n" +
	"var SSID = \"HOMENETVZ\";\r\n" +
	"var MAC = \"02:00:5E:10:20:30\";\r\n" +
	"var UPTIME = \"0 days 00:14:24\";\r\n" +
	"var CLOUD_SERVER_TYPE = \"1\";\r\n" +
	"\r\n" +
	"var CLOUD_TYPES = [\r\n" +
	"    \"Not Configured\",\r\n" +
	"    \"Default Service\",\r\n" +
	"    \"Lowe's Iris\"\r\n" +
	"];\r\n" +
	"\r\n" +
	"var SCAN_RESULTS = [\r\n" +
	"    \"HOMENETVZ\",\r\n" +
	"    \"NEIGHBORVZ\",\r\n" +
	"    \"NEIGHBOR5\",\r\n" +
	"    \"DOMUS\",\r\n" +
	"    \"TREQ\",\r\n" +
	"    \"TESTLAB\",\r\n" +
	"    \"GUESTFI\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\",\r\n" +
	"    \"Unknown Token\"\r\n" +
	"];\r\n" +
	"\r\n" +
	"var SCAN_COUNT = 0;\r\n" +
	"for (var i = 0; i < SCAN_RESULTS.length; i++) {\r\n" +
	"    if (SCAN_RESULTS[i] == \"Unknown Token\") continue;\r\n" +
	"    SCAN_COUNT++;\r\n" +
	"}\r\n" +
	"\r\n" +
	"var referApp = getParameterByName('app').toUpperCase();\r\n" +
	"\r\n" +
	"// function to run when page is loaded\r\n" +
	"$(function () {\r\n" +
	"    console.log(\"Loading...\")\r\n" +
	"\r\n" +
	"    //if (Access Point == \"Station\") return;   // TODO suppress this page when in station mode\r\n" +
	"\r\n" +
	"    populateScanResults();\r\n" +
	"\r\n" +
	"    $(\"#cloudConfiguration\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#cloudConfiguration\").css(\"display\", \"block\");\r\n" +
	"    populateCloudInfo();\r\n" +
	"\r\n" +
	"    showCurrentState();\r\n" +
	"\r\n" +
	"    fetchConfigurationParameters();\r\n" +
	"    configurePostback();\r\n" +
	"\r\n" +
	"    self.location = \"#top\";\r\n" +
	"});\r\n" +
	"\r\n" +
	"function btnPressScan() {\r\n" +
	"    console.log(\"btnPressScan\");\r\n" +
	"    populateScanResults();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressChange() {\r\n" +
	"    console.log(\"btnPressChange\");\r\n" +
	"    $(\"#areConfigured\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#areConfigured\").css(\"display\", \"none\");\r\n" +
	"    showConfiguration();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressConfig() {\r\n" +
	"    console.log(\"btnPressConfig\");\r\n" +
	"    $(\"#needConfigured\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#needConfigured\").css(\"display\", \"none\");\r\n" +
	"    showConfiguration();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressReturn() {\r\n" +
	"    console.log(\"btnPressReturn\");\r\n" +
	"    var returnURL = \"\";\r\n" +
	"    if (referApp == \"GENIE\") { \r\n" +
	"returnURL = URL_RELAUNCH_GENIE;\r\n" +
	"    } else if (referApp == \"OHD\") { \r\n" +
	"returnURL = URL_RELAUNCH_OHD;\r\n" +
	"    } else { \r\n" +
	"alert (\"Cannot relaunch application.\");\r\n" +
	"    }\r\n" +
	"    if (returnURL != \"\") { \r\n" +
	"//alert(returnURL); \r\n" +
	"self.location = returnURL;\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressCancel() {\r\n" +
	"    console.log(\"btnPressCancel\");\r\n" +
	"    cancelConfiguration();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressConnect() {\r\n" +
	"    console.log(\"btnPressConnect\");\r\n" +
	"    connectConfiguration();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function btnPressSave() {\r\n" +
	"    console.log(\"btnPressSave\");\r\n" +
	"    saveConfiguration();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function isASCII(str) {\r\n" +
	"    return /^[\\x00-\\x7F]*$/.test(str);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function isASCIIPrintable(str) {\r\n" +
	"    return /^[\\x20-\\x7E]*$/.test(str);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function isHex(str) {\r\n" +
	"    return /^[\\x30-\\x39x41-\\x46\\x61-\\x66]*$/.test(str);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function populateScanResults() {\r\n" +
	"    console.log(\"populateScanResults\");\r\n" +
	"    var output = [];\r\n" +
	"    output.push('<select name=\"ssid\" onchange=\"updateSSID(this.value,false)\">');\r\n" +
	"    output.push('<option value=\"other\">other (enter below)</option>');\r\n" +
	"    for (var i = 0; i < SCAN_COUNT; i++) { \r\n" +
	"output.push('<option value=\"' + SCAN_RESULTS[i] + '\"' + (SCAN_RESULTS[i] == SSID ? \" selected\" : \"\") + '>' + SCAN_RESULTS[i] + '</option>'); \r\n" +
	"if (SCAN_RESULTS[i] == SSID) updateSSID(SSID, false);\r\n" +
	"    }\r\n" +
	"    output.push('</select>');\r\n" +
	"    $(output.join('')).insertBefore('#scan_results');\r\n" +
	"}\r\n" +
	"\r\n" +
	"function populateCloudInfo() {\r\n" +
	"    console.log(\"populateCloudInfo\");\r\n" +
	"\r\n" +
	"    if (CLOUD_SERVER_TYPE == \"Unknown Token\") CLOUD_SERVER_TYPE = \"1\";\r\n" +
	"    if (CLOUD_SERVER_TYPE == \"\") CLOUD_SERVER_TYPE = \"1\";\r\n" +
	"    if (CLOUD_SERVER_TYPE == \"0\") CLOUD_SERVER_TYPE = \"1\";\r\n" +
	"\r\n" +
	"    var output = [];\r\n" +
	"    output.push('<select name=\"__SL_P_CST\" onchange=\"updateCloud(this.value)\">');\r\n" +
	"    for (var i = 1; i < CLOUD_TYPES.length; i++) { \r\n" +
	"output.push('<option value=\"' + i + '\"' + (i == CLOUD_SERVER_TYPE ? \" selected\" : \"\") + '>' + CLOUD_TYPES[i] + '</option>');\r\n" +
	"    }\r\n" +
	"    output.push('</select>');\r\n" +
	"    $(output.join('')).insertBefore('#cloud_types');\r\n" +
	"\r\n" +
	"    $('input[name=\"__SL_P_CST\"]').val(CLOUD_SERVER_TYPE);\r\n" +
	"    var type = parseInt(CLOUD_SERVER_TYPE);\r\n" +
	"    var name = CLOUD_TYPES[type];\r\n" +
	"    $('#cloudType').html(name);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function hideStatus() {\r\n" +
	"    $('#status').html(\"\").hide();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showStatus(message, fade) {\r\n" +
	"    if (!fade) { fade = 0; }\r\n" +
	"    console.log(\"status=\"+message);\r\n" +
	"    $('#status').html(message).show();\r\n" +
	"    if (fade > 0) { \r\n" +
	"$('#status').delay(3000).fadeOut(fade);\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function validateConfiguration() {\r\n" +
	"    console.log(\"validateConfiguration\");\r\n" +
	"    var ssid = $('input[name=\"__SL_P_P.A\"]').val();\r\n" +
	"    if (ssid == \"\") { \r\n" +
	"showStatus(\"Missing value for Wi-Fi Network Name\"); \r\n" +
	"$('select[name=\"ssid\"]').focus(); \r\n" +
	"return false;\r\n" +
	"    }\r\n" +
	"    var secType = $('input[name=\"__SL_P_P.B\"]').val();\r\n" +
	"    if (secType == \"\") { \r\n" +
	"showStatus(\"Missing value for Wi-Fi Security Type\"); \r\n" +
	"$('input[name=\"secType\"]').focus(); \r\n" +
	"return false;\r\n" +
	"    }\r\n" +
	"    var secKey = $('input[name=\"__SL_P_P.C\"]').val();\r\n" +
	"    if (secKey == \"\" && secType != \"0\") { \r\n" +
	"showStatus(\"Missing value for Wi-Fi Security Key\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false;\r\n" +
	"    }\r\n" +
	"    if (secType == \"2\") { // WPA \r\n" +
	"if (secKey.length < WPA_MIN_LEN || secKey.length > WPA_MAX_LEN) { \r\n" +
	"showStatus(\"Invalid length WPA ASCII Key.  Must be between \" + WPA_MIN_LEN + \" and \" + WPA_MAX_LEN + \" characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"} \r\n" +
	"if (!isASCIIPrintable(secKey)) { \r\n" +
	"showStatus(\"Invalid character in WPA Key.  Must all be printable ASCII characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"} \r\n" +
	"//checkKeyLength(secKey.length);\r\n" +
	"    }\r\n" +
	"    else if (secType == \"2h\") { // WPA - not useable on CC3200 but might work on CC3220 \r\n" +
	"if (secKey.length > 64) { \r\n" +
	"showStatus(\"Invalid length WPA HEX Key.  Must be 64 characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"} \r\n" +
	"if (!isASCIIPrintable(secKey)) { \r\n" +
	"showStatus(\"Invalid character in WPA Key.  Characters must all be HEX values.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"}\r\n" +
	"    }\r\n" +
	"    else if (secType == \"1\") { // WEP \r\n" +
	"if (secKey.length != WEP_MIN_LEN && secKey.length != 13) { \r\n" +
	"showStatus(\"Invalid length WEP ASCII Key.  Must be 5 or 13 characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"} \r\n" +
	"if (!isASCIIPrintable(secKey)) { \r\n" +
	"showStatus(\"Invalid character in WEP Key.  Must all be printable ASCII characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"}\r\n" +
	"    }\r\n" +
	"    else if (secType == \"1h\") { // WEP \r\n" +
	"if (secKey.length != 10 && secKey.length != WEP_MAX_LEN) { \r\n" +
	"showStatus(\"Invalid length WEP HEX Key.  Must be 10 or 26 characters.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"} \r\n" +
	"if (!isHex(secKey)) { \r\n" +
	"showStatus(\"Invalid character in WEP Key.  Characters must all be HEX values.\"); \r\n" +
	"$('input[name=\"__SL_P_P.C\"]').focus(); \r\n" +
	"return false; \r\n" +
	"}\r\n" +
	"    }\r\n" +
	"\r\n" +
	"// can this ever find an issue now that it has a default value?\r\n" +
	"    var cloudType = $('input[name=\"__SL_P_CST\"]').val();\r\n" +
	"    if (cloudType == \"\" || cloudType == \"0\") { \r\n" +
	"showStatus(\"No Service Selected\"); \r\n" +
	"$('input[name=\"__SL_P_CST\"]').focus(); \r\n" +
	"return false;\r\n" +
	"    }\r\n" +
	"\r\n" +
	"    return true;\r\n" +
	"}\r\n" +
	"\r\n" +
	"function configurePostback() {\r\n" +
	"    console.log(\"configurePostback\");\r\n" +
	"    $('form').on('submit', function (event) { \r\n" +
	"event.preventDefault(); \r\n" +
	"var $form = $(this);\r\n" +
	" \r\n" +
	"// NOTE: shouldn't need to validate here because now always validating on save \r\n" +
	"if ($form.attr('name') == \"frmProfileAdd\") \r\n" +
	"if (!validateConfiguration()) return;\r\n" +
	" \r\n" +
	"var secType = $('input[name=\"__SL_P_P.B\"]').val(); \r\n" +
	"var secKey = $('input[name=\"__SL_P_P.C\"]').val();\r\n" +
	" \r\n" +
	"showStatus(\"Submitting configuration...\")\r\n" +
	" \r\n" +
	"// do the post to 'action' defined by form html \r\n" +
	"// serialize the form data for submission \r\n" +
	"$.post($form.attr('action'), $form.serialize()) \r\n" +
	"// define callback function for when the submission completes \r\n" +
	".done(function (data, textStatus, jqXHR) { \r\n" +
	"// textStatus returns 'success' if http status 200 or similar \r\n" +
	"if (textStatus == 'success') { \r\n" +
	"showStatus('Changes saved.  Refreshing...'); \r\n" +
	"location.reload(true); \r\n" +
	"} else { \r\n" +
	"showStatus(\"Unable to save configuration changes\"); \r\n" +
	"} \r\n" +
	"}) \r\n" +
	"// define callback function for if the form fails \r\n" +
	".fail(function (jqxhr, settings, exception) { \r\n" +
	"showStatus(\"Failed to save configuration changes\"); \r\n" +
	"});\r\n" +
	"    });\r\n" +
	"}\r\n" +
	"\r\n" +
	"// helper function for getting token values\r\n" +
	"function getTokenValue(paramPage, tokenId, successFn, failFn) {\r\n" +
	"    $.ajax({ \r\n" +
	"\"type\": \"GET\", \r\n" +
	"\"url\": paramPage, \r\n" +
	"\"cache\": false, \r\n" +
	"\"dataType\": \"html\"\r\n" +
	"    }) \r\n" +
	"// define callback for get request success \r\n" +
	".done(function (getdata, status, xhr) { \r\n" +
	"successFn($(getdata).filter('#' + tokenId).text()); \r\n" +
	"}) \r\n" +
	".fail(function (jqxhr, settings, exception) { \r\n" +
	"failFn(); \r\n" +
	"});\r\n" +
	"}\r\n" +
	"\r\n" +
	"function fetchStatusSuccess(val) {\r\n" +
	"    console.log(\"fetchStatusSuccess\");\r\n" +
	"    if (val == \"TRUE\") { \r\n" +
	"fetchStatusFlag = 0; \r\n" +
	"showStatus(\"Successfully connected to Wi-Fi network!\"); \r\n" +
	"//location.reload();\r\n" +
	"\r\n" +
	"    } else { \r\n" +
	"if (val == \"FALSE\") { \r\n" +
	"showStatus(\"The Wi-Fi connection has failed or timed out.  Please check your security key and retry.\"); \r\n" +
	"//location.reload(); \r\n" +
	"} \r\n" +
	"else { \r\n" +
	"showStatus(\"Re-checking status...\"); \r\n" +
	"if (fetchStatusCount > 2) { \r\n" +
	"showStatus(\"Connection status check failed.  Please try again.\"); \r\n" +
	"fetchStatusFlag = 0; \r\n" +
	"} \r\n" +
	"else { \r\n" +
	"fetchStatusFlag = 1; \r\n" +
	"} \r\n" +
	"}\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function fetchStatusFailure() {\r\n" +
	"    console.log(\"fetchStatusFailure\");\r\n" +
	"    if (fetchStatusCount < 3) { \r\n" +
	"showStatus(\"Connection to your device was lost.  Please try again.\"); \r\n" +
	"fetchStatusFlag = 1;\r\n" +
	"    }\r\n" +
	"    else { \r\n" +
	"//if(_flag == 1) \r\n" +
	"//{ \r\n" +
	"showStatus(\"Connection status check failed.  Please try again.\"); \r\n" +
	"//}\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function fetchStatus() {\r\n" +
	"    if (fetchStatusFlag == 0) return;\r\n" +
	"    console.log(\"fetchStatus\");\r\n" +
	"    getTokenValue('param_status.html', 'Device_Status', fetchStatusSuccess, fetchStatusFailure);\r\n" +
	"    fetchStatusCount++;\r\n" +
	"}\r\n" +
	"\r\n" +
	"function fetchConfigurationParameters() {\r\n" +
	"    console.log(\"fetchConfigurationParameters\");\r\n" +
	"    $.ajax({ \r\n" +
	"\"type\": \"GET\", \r\n" +
	"\"url\": \"param_config.html\", \r\n" +
	"\"cache\": false, \r\n" +
	"\"dataType\": \"html\"\r\n" +
	"    })\r\n" +
	"    .done(function (getdata, status, xhr) { \r\n" +
	"var datapage = $(getdata);\r\n" +
	"    })\r\n" +
	"    .fail(function (jqxhr, settings, exception) {\r\n" +
	"    });\r\n" +
	"}\r\n" +
	"\r\n" +
	"function updateSSID(val, otherFlag) {\r\n" +
	"    console.log(\"updateSSID - \" + val);\r\n" +
	"    if (!otherFlag && val == \"other\") otherFlag = true;\r\n" +
	"    $('input[name=\"__SL_P_P.A\"]').val(val);\r\n" +
	"    $('input[name=\"__SL_P_U.A\"]').val(val);\r\n" +
	"    $('input[name=\"ssid_other\"]').prop(\"disabled\", !otherFlag);\r\n" +
	"    if (!otherFlag) $('input[name=\"ssid_other\"]').val(\"\");\r\n" +
	"    if (!otherFlag) { \r\n" +
	"$(\"#ssid_other_div\").hide();\r\n" +
	"    } else { \r\n" +
	"$(\"#ssid_other_div\").show();\r\n" +
	"    }\r\n" +
	"    pushSSID();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function updateSecurityType(val) {\r\n" +
	"    console.log(\"updateSecurityType - \" + val);\r\n" +
	"    $('input[name=\"__SL_P_P.B\"]').val(val);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function checkKeyLength(val) {\r\n" +
	"    console.log(\"checkKeyLength - \" + val);\r\n" +
	"    if (val > 30) { \r\n" +
	"updateSecurityType(\"2L\");\r\n" +
	"    } else { \r\n" +
	"updateSecurityType(\"2\");\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function updateCloud(val){\r\n" +
	" console.log(\"updateCloud - \" + val);\r\n" +
	"    CLOUD_SERVER_TYPE = \"\" + val;\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showCurrentState() {\r\n" +
	"    if (SSID == \"\" || SSID == \"   -   \" || SSID == \"NO_PROFILE\")   // should we beef this up? \r\n" +
	"showNeedConfigured();\r\n" +
	"    else \r\n" +
	"showAreConfigured();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showReturnButton() {\r\n" +
	"    $(\"#txtReturn\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#txtReturn\").css(\"display\", \"inline\");\r\n" +
	"    $(\"#btnReturn\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#btnReturn\").css(\"display\", \"inline\");\r\n" +
	"}\r\n" +
	"\r\n" +
	"function hideReturnButton() {\r\n" +
	"    $(\"#txtReturn\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#txtReturn\").css(\"display\", \"none\");\r\n" +
	"    $(\"#btnReturn\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#btnReturn\").css(\"display\", \"none\");\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showNeedConfigured() {\r\n" +
	"    console.log(\"showNeedConfigured\");\r\n" +
	"    showStatus(\"Not Configured\");\r\n" +
	"    $(\"#needConfigured\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#needConfigured\").css(\"display\", \"block\");\r\n" +
	"    $(\"#areConfigured\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#areConfigured\").css(\"display\", \"none\");\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showAreConfigured() {\r\n" +
	"    console.log(\"showAreConfigured\");\r\n" +
	"    showStatus(\"Configured\");\r\n" +
	"    $(\"#areConfigured\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#areConfigured\").css(\"display\", \"block\");\r\n" +
	"    $(\"#needConfigured\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#needConfigured\").css(\"display\", \"none\");\r\n" +
	"    if (CLOUD_SERVER_TYPE == \"1\") {              // return to app only for 'default' service\r\n" +
	"\t    if (referApp == \"GENIE\" || referApp == \"OHD\") { \r\n" +
	"showReturnButton();\r\n" +
	"\t    } else { \r\n" +
	"hideReturnButton(); \r\n" +
	"}\r\n" +
	"    } else { \r\n" +
	"hideReturnButton();\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function showConfiguration() {\r\n" +
	"    console.log(\"showConfiguration\");\r\n" +
	"    $(\"#configuration\").css(\"visibility\", \"visible\");\r\n" +
	"    $(\"#configuration\").css(\"display\", \"block\");\r\n" +
	"\r\n" +
	"    // default selection for WPA\r\n" +
	"    $('input[name=\"__SL_P_P.B\"]').val(\"2\");\r\n" +
	"\r\n" +
	"    hideStatus();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function hideConfiguration() {\r\n" +
	"    console.log(\"hideConfiguration\");\r\n" +
	"    $(\"#configuration\").css(\"visibility\", \"hidden\");\r\n" +
	"    $(\"#configuration\").css(\"display\", \"none\");\r\n" +
	"}\r\n" +
	"\r\n" +
	"function clearConfiguration() {\r\n" +
	"    console.log(\"clearConfiguration\");\r\n" +
	"    var form = $('form[name=\"frmProfileAdd\"]');\r\n" +
	"    form.each(function () { \r\n" +
	"this.reset();\r\n" +
	"    });\r\n" +
	"}\r\n" +
	"\r\n" +
	"function cancelConfiguration(){\r\n" +
	" console.log(\"cancelConfiguration\");\r\n" +
	"    clearConfiguration();\r\n" +
	"    hideConfiguration();\r\n" +
	"    showCurrentState();\r\n" +
	"}\r\n" +
	"\r\n" +
	"function saveConfiguration() {\r\n" +
	"    console.log(\"saveConfiguration\");\r\n" +
	"    if (!validateConfiguration()) return;\r\n" +
	"    showStatus(\"Saving changes...\", 6000);\r\n" +
	"    var secType = $('input[name=\"__SL_P_P.B\"]').val();\r\n" +
	"    //checkKeyLength(secKey.length);\r\n" +
	"    // NOTE: why are we checking for 2L??? - if we ever do WPA > 32 char password\r\n" +
	"    if ((secType == \"1h\") || (secType == \"2L\")) { \r\n" +
	"pushConfiguration(true); \r\n" +
	"// NOTE: why is this reload necessary - for HEX and > 32 char WPA we can't do a form.submit() \r\n" +
	"self.location.reload();   // reload page - fill in fields again\r\n" +
	"    }\r\n" +
	"    else { \r\n" +
	"// NOTE: why are we pushing config and submitting form??? - note it is arg of (false) so acts differently - was part of the WEP-HEX effort - probably could have been better if I had time \r\n" +
	"pushConfiguration(false); \r\n" +
	"var form = $('form[name=\"frmProfileAdd\"]'); \r\n" +
	"form.submit();\r\n" +
	"    }\r\n" +
	"}\r\n" +
	"\r\n" +
	"function pushConfiguration(saveFlag) {\r\n" +
	"    var xhr = new XMLHttpRequest();\r\n" +
	"    var ssid = $('input[name=\"__SL_P_P.A\"]').val();\r\n" +
	"    var secType = $('input[name=\"__SL_P_P.B\"]').val();\r\n" +
	"    var secKey = $('input[name=\"__SL_P_P.C\"]').val();\r\n" +
	"    $('input[name=\"__SL_P_CST\"]').val(CLOUD_SERVER_TYPE);\r\n" +
	"    var cloud = parseInt(CLOUD_SERVER_TYPE);\r\n" +
	"\r\n" +
	"    var params = \"__SL_P_U.A=\"+ssid+\"&__SL_P_U.B=\"+secType+\"&__SL_P_U.C=\"+secKey+\"&__SL_P_U.S=\"+cloud+\"&__SL_P_U.D=7\";\r\n" +
	"    if (saveFlag) params = params + \"&__SL_P_U.P=SAVE\";\r\n" +
	"    console.log(\"pushConfiguration - \" + params);\r\n" +
	"\r\n" +
	"    showStatus(\"Sending configuration...\");\r\n" +
	"\txhr.open(\"POST\", \"No_content\", true);\r\n" +
	"\txhr.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");\r\n" +
	"\txhr.setRequestHeader(\"Content-length\", params.length);\r\n" +
	"\txhr.setRequestHeader(\"Connection\", \"close\");\r\n" +
	"\txhr.onreadystatechange = function()\r\n" +
	"\t{\r\n" +
	"\t\tif (xhr.readyState==4 && xhr.status==200)\r\n" +
	"\t\t{\r\n" +
	"\t\t    showStatus(\"Configuration sent. \");\r\n" +
	"\t\t}\r\n" +
	"\t}\r\n" +
	"\txhr.send(params);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function pushSSID() {\r\n" +
	"    var xhr = new XMLHttpRequest();\r\n" +
	"    var ssid = $('input[name=\"__SL_P_P.A\"]').val();\r\n" +
	"    $('input[name=\"__SL_P_CST\"]').val(CLOUD_SERVER_TYPE);\r\n" +
	"    var cloud = parseInt(CLOUD_SERVER_TYPE);\r\n" +
	"\r\n" +
	"    var params = \"__SL_P_U.A=\"+ssid+\"&__SL_P_U.S=\"+cloud;\r\n" +
	"    console.log(\"pushSSID - \" + params);\r\n" +
	"\r\n" +
	"\txhr.open(\"POST\", \"No_content\", true);\r\n" +
	"\txhr.setRequestHeader(\"Content-type\", \"application/x-www-form-urlencoded\");\r\n" +
	"\txhr.setRequestHeader(\"Content-length\", params.length);\r\n" +
	"\txhr.setRequestHeader(\"Connection\", \"close\");\r\n" +
	"\txhr.onreadystatechange = function()\r\n" +
	"\t{\r\n" +
	"\t\tif (xhr.readyState==4 && xhr.status==200)\r\n" +
	"\t\t{\r\n" +
	"\t\t}\r\n" +
	"\t}\r\n" +
	"\txhr.send(params);\r\n" +
	"}\r\n" +
	"\r\n" +
	"function connectConfiguration() {\r\n" +
	"    console.log(\"connectConfiguration\");\r\n" +
	"    showStatus(\"Completing setup and connecting to your access point...\");\r\n" +
	"    var form = $('form[name=\"frmProfileConnect\"]');\r\n" +
	"    form.submit();\r\n" +
	"}\r\n" +
	"\r\n" +
	"// NOTE: not used\r\n" +
	"function switchMode() {\r\n" +
	"    console.log(\"switchMode\");\r\n" +
	"    showStatus(\"Completing setup and connecting to your access point...\");\r\n" +
	"}\r\n" +
	"</script>\r\n" +
	"\r\n" +
	"</body>\r\n" +
	"</html>\r\n" +
	"\r\n";

	/**
	 * Built lazily by sharedInstance on first use; stays null until then.
	 */
	private static NetworkManager 			instance;

	/**
	 * Last Device_Status text scraped from param_status.html, also handed to the caller's
	 * onSuccess.
	 */
	private String fetchedStatus;
	/**
	 * Last values scraped from main.html, also passed to the caller; null when the page had no
	 * non-empty var SSID declaration.
	 */
	private JSONObject fetchedProvisionValues;
	private String postProvisionResults;
	private String finalizeResults;

	/**
	 * Set by initialize and fetched again by every background scan. turnOnWifiIfNeeded and
	 * turnOffWifiIfNeeded read it directly, so one of those must have set it first.
	 */
	WifiManager mainWifi;
	/**
	 * Scan-result receiver; the scan runnable registers a new one only while this is still null.
	 */
	WifiReceiver receiverWifi;
	/**
	 * SSIDs from the latest scan, index-aligned with signal_strength, so entry i of each describes
	 * the same access point. WifiReceiver replaces both lists on every broadcast instead of
	 * appending.
	 */
	ArrayList<String> connections = new ArrayList<String>();
	/**
	 * Signal level of each scan entry, in the same order as connections.
	 */
	ArrayList<Integer> signal_strength = new ArrayList<Integer>();
	private StringBuilder sb = new StringBuilder();
	/**
	 * Name recorded by saveCurrentWiFi and searched for by reconnectToSavedWiFi; while it is null
	 * a reconnect does nothing.
	 */
	private String savedWiFiSSID = null;
	/**
	 * True only between a turnOnWifiIfNeeded that actually enabled Wi-Fi and the next
	 * turnOffWifiIfNeeded, so Wi-Fi is switched off again only when this class switched it on.
	 */
	private Boolean wasWiFiOff = false;

	/**
	 * Callback left by getDCMsInAdhocMode and answered once by WifiReceiver. A second request made
	 * before results arrive overwrites the first, so only the newer callback hears back.
	 */
	private ServiceAgentCallback waitingScanCallback = null;

	/**
	 * Synchronized so two threads calling at once cannot each build an instance; the instance is
	 * built on the application context held by AppController.
	 */
	public static synchronized NetworkManager sharedInstance()
	{
		if (instance == null)
		{
			instance = new NetworkManager(AppController.contextOfApplication);
		}
		return instance;
	}

	/**
	 * Builds no Wi-Fi state: mainWifi and receiverWifi stay null until initialize runs.
	 */
	public NetworkManager(Context context)
	{
		super(context);
		Log.i(TAG, "CONSTRUCTOR");
	}

	/**
	 * Must run before any Wi-Fi toggle or scan, since it supplies mainWifi and the receiver that
	 * fills the scan lists.
	 */
	@Override
	public void initialize() {
		Log.i(TAG, "initialize");
		this.authorizationHeaderField = "";
		// The receiver registered here keeps connections and signal_strength current for every
		// scan broadcast; later scans reuse it.
		this.mainWifi = (WifiManager)AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
		this.receiverWifi = new WifiReceiver();
		AppController.contextOfApplication.registerReceiver(this.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/**
	 * Enables Wi-Fi only when it is off and records that, so turnOffWifiIfNeeded can undo it.
	 * Example: Wi-Fi off gives Wi-Fi enabled and wasWiFiOff true; Wi-Fi already on changes
	 * nothing, and the flag keeps whatever value it had.
	 */
	public void turnOnWifiIfNeeded()
	{
		if (!this.mainWifi.isWifiEnabled()) {
			this.wasWiFiOff = true;
			this.mainWifi.setWifiEnabled(true);
		}
	}

	/**
	 * Resets the flag before disabling, so a second call does nothing. If Wi-Fi was already on
	 * when turnOnWifiIfNeeded ran, the flag is false and Wi-Fi stays on.
	 */
	public void turnOffWifiIfNeeded()
	{
		if (this.wasWiFiOff) {
			this.wasWiFiOff = false;
			this.mainWifi.setWifiEnabled(false);
		}
	}

	public boolean getWasWifiOff()
	{
		return this.wasWiFiOff;
	}

	/**
	 * Posts the scan to a Handler bound to the calling thread's Looper, so the caller needs a
	 * Looper (the main thread has one); delay is in milliseconds. Nothing is returned here:
	 * startScan only leads to the SCAN_RESULTS_AVAILABLE_ACTION broadcast that WifiReceiver
	 * handles.
	 */
	private void scanForWiFiSSIDsInbackground(int delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Wi-Fi has to be on for startScan to yield results; this also sets wasWiFiOff
				// when it switches Wi-Fi on, so a caller can switch it back off later.
				NetworkManager.this.turnOnWifiIfNeeded();

				NetworkManager.this.mainWifi = (WifiManager)AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
				// Prevents a second registration when initialize already created the receiver.
				if (NetworkManager.this.receiverWifi == null) {
					NetworkManager.this.receiverWifi = new WifiReceiver();
					AppController.contextOfApplication.registerReceiver(NetworkManager.this.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				}
				NetworkManager.this.mainWifi.startScan();
			}
		}, delay);
	}

	/**
	 * Only logs; scan lists, saved SSID, cached replies and any waiting callback are left as they
	 * are.
	 */
	@Override
	public void clear() {
		Log.i(TAG, "clear");
	}

	/**
	 * Maps a null or empty name from NetworkHelper to "", so callers always get a non-null string
	 * and "" means not on a Wi-Fi network.
	 */
	public String currentNetwork()
	{
		String wifiNetwork = NetworkHelper.currentWifiNetwork(AppController.contextOfApplication);
		Log.v(TAG, "wifiNetwork="+wifiNetwork);
		if (wifiNetwork == null || wifiNetwork.length() == 0)
		{
			return "";
		}
		return wifiNetwork;
	}

	/**
	 * Case-insensitive comparison with the current network name. With no Wi-Fi the current name is
	 * "", which matches only an empty ssid; a null ssid gives false.
	 */
	public boolean isConnectedToNetwork(String ssid)
	{
		String network = this.currentNetwork();
		if (network == null) return false;

		if (network.equalsIgnoreCase(ssid)) return true;
		return false;
	}

	/**
	 * Prefix match against both ad-hoc name resources, ADHOC_SSID and ADHOC_SSID_OLD, so any text
	 * after the prefix still counts; off Wi-Fi the name is "" and neither prefix matches unless a
	 * resource is empty.
	 */
	public boolean isConnectedToAdhocNetwork() {
		String network = this.currentNetwork();
		if (network == null) return false;

		if (network.startsWith(AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID)))
			return true;
		if (network.startsWith(AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID_OLD)))
			return true;
		return false;
	}

	/**
	 * Starts an asynchronous scan. Later, onSuccess receives a HashMap of matching network names
	 * to signal levels, built for the pending setup's serial number. This path never calls
	 * onFailure, and an empty scan leaves the callback waiting for the next broadcast.
	 */
	public void getDCMsInAdhocMode(ServiceAgentCallback callback) {
		Log.d(TAG, "getDCMsInAdhocMode; callback=" + callback);
		this.waitingScanCallback = callback;
		this.scanForWiFiSSIDsInbackground(0);
	}

	/**
	 * Filters the latest scan by the two ad-hoc name prefixes Device derives from the serial,
	 * mapping each matching SSID to its level. Duplicate SSIDs from several access points collapse
	 * into one key, and the later scan entry wins. Before any scan both lists are empty, so the
	 * map is empty.
	 */
	public HashMap<String, Integer> getDCMsInAdhocModeForSerial(String serialNumber) {
		Log.d(TAG, "getDCMsInAdhocMode");
		HashMap<String, Integer> results = new HashMap<String, Integer>();

		String adhocNetworkName = Device.adhocNetworkNameForSerial(serialNumber);
		String adhocOldNetworkName = Device.adhocOldNetworkNameForSerial(serialNumber);

		for (int i = 0; i < this.connections.size(); i++) {
			String name = this.connections.get(i);
			if (name.startsWith(adhocNetworkName)) {
				results.put(name, this.signal_strength.get(i));
			}
			// Checked on its own so that devices still using the older naming are found too; a
			// name matching both prefixes is stored twice with the same value.
			if (name.startsWith(adhocOldNetworkName)) {
				results.put(name, this.signal_strength.get(i));
			}
		}
		Log.d(TAG, "getDCMsInAdhocMode; results=" + results);
		return results;
	}

	/**
	 * Records the network to return to; when the phone is not on Wi-Fi this stores "" rather than
	 * null.
	 */
	public void saveCurrentWiFi() {
		Log.d(TAG, "saveCurrentWiFi");
		this.savedWiFiSSID = this.currentNetwork();
	}

	/**
	 * Searches configured networks for the saved name in the quoted form Android stores, so MyNet
	 * is compared as "MyNet". On a match it disconnects, enables that network and reconnects. With
	 * no WifiManager, no saved name, no configured list or no match, it returns without changing
	 * anything.
	 */
	public void reconnectToSavedWiFi() {
		Log.d(TAG, "reconnectToSavedWiFi");

		WifiManager wifiManager = (WifiManager) AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;
		if (this.savedWiFiSSID == null) return;

		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		if (existingConfigs == null) return;
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) continue;
			if (existingConfig.SSID.equals("\""+this.savedWiFiSSID+"\"")) {
				wifiManager.disconnect();
				// Passing true disables the other configured networks, which steers the phone onto
				// this one instead of letting it choose.
				wifiManager.enableNetwork(existingConfig.networkId, true);
				wifiManager.reconnect();
				return;
			}
		}
	}

	/**
	 * Adds an open network profile, then finds it again by quoted SSID among the configured
	 * networks to get its network id. The first configured entry with that name is enabled, even
	 * if it existed before the add. saveCurrent must be true for reconnectToSavedWiFi to have
	 * somewhere to return.
	 */
	public void connectToOpenWiFi(String ssid, boolean saveCurrent) {
		Log.d(TAG, "connectToOpenWiFi");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		// Android keeps plain-text SSIDs in double quotes; the same quoted form is rebuilt below
		// for the lookup.
		wifiConfig.SSID = String.format("\"%s\"", ssid);

		// Saved before any disconnect so currentNetwork still reports the network being left.
		if (saveCurrent) this.saveCurrentWiFi();

		// Key management NONE with no keys describes an open network.
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		WifiManager wifiManager = (WifiManager) AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(wifiConfig);
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) continue;
			if (existingConfig.SSID.equals("\""+ssid+"\"")) {
				wifiManager.disconnect();
				wifiManager.enableNetwork(existingConfig.networkId, true);
				wifiManager.reconnect();
				break;
			}
		}
	}

	/**
	 * Same add-then-lookup flow as connectToOpenWiFi, with the WEP key placed in slot 0.
	 */
	public void connectToWEPWiFi(String ssid, String keyValue, boolean saveCurrent) {
		Log.d(TAG, "connectToWEPWiFi");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = String.format("\"%s\"", ssid);

		if (saveCurrent) this.saveCurrentWiFi();

		// Quotes mark the key as ASCII text rather than hex digits, so the key is used exactly as
		// typed.
		wifiConfig.wepKeys[0] = String.format("\"%s\"", keyValue);
		// Slot 0 is the only key filled, so it is the one used for transmitting.
		wifiConfig.wepTxKeyIndex = 0;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

		WifiManager wifiManager = (WifiManager) AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(wifiConfig);
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) continue;
			if (existingConfig.SSID.equals("\""+ssid+"\"")) {
				wifiManager.disconnect();
				wifiManager.enableNetwork(existingConfig.networkId, true);
				wifiManager.reconnect();
				break;
			}
		}
	}

	/**
	 * Same add-then-lookup flow with a WPA pre-shared key, allowing TKIP and CCMP ciphers under
	 * the RSN protocol.
	 */
	public void connectToWPAWiFi(String ssid, String keyValue, boolean saveCurrent) {
		Log.d(TAG, "connectToWEPWiFi");

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = String.format("\"%s\"", ssid);

		if (saveCurrent) this.saveCurrentWiFi();

		// A quoted preSharedKey is read as an ASCII passphrase; an unquoted value of 64 hex digits
		// would be taken as a raw key instead.
		wifiConfig.preSharedKey = String.format("\"%s\"", keyValue);
		// Marking the SSID hidden lets the phone probe for it by name even when it is missing from
		// broadcast beacons.
		wifiConfig.hiddenSSID = true;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;

		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		WifiManager wifiManager = (WifiManager) AppController.contextOfApplication.getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(wifiConfig);
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID == null) continue;
			if (existingConfig.SSID.equals("\""+ssid+"\"")) {
				wifiManager.disconnect();
				wifiManager.enableNetwork(existingConfig.networkId, true);
				wifiManager.reconnect();
				break;
			}
		}
	}

	/**
	 * Reads the whole stream with the platform default charset and appends a newline after every
	 * line, so "a\r\nb" becomes "a\nb\n". A read error is printed and whatever was read so far is
	 * returned; the stream is closed in every case.
	 */
	private String convertStreamToString(InputStream in)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append('\n');
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a form body by URL-encoding each key and value as UTF-8 and joining the pairs with &.
	 * Example: {ssid=My Net} gives ssid=My+Net. Pair order follows HashMap iteration, so it is not
	 * fixed; an empty map gives "".
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (first) first = false;
			else result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Blocking GET whose body is read by convertStreamToString. A status of 400 or more surfaces
	 * as an IOException from getInputStream. Like any blocking network call on Android, it must
	 * not run on the main thread.
	 */
	public String performGetCall(String requestURL) throws MalformedURLException, IOException
	{
		HttpURLConnection conn = null;
		conn = (HttpURLConnection) new URL(requestURL).openConnection();
		try
		{
			InputStream in = new BufferedInputStream(conn.getInputStream());
			return this.convertStreamToString(in);
		}
		finally
		{
			// Runs even when reading throws, so the connection is always released.
			conn.disconnect();
		}
	}

	/**
	 * Blocking POST of a body built by getPostDataString, with 15-second connect and read
	 * timeouts. Any exception is printed and swallowed, and the method then returns "" or whatever
	 * part of the body was read before the failure.
	 */
	public String performPostCall(String urlString, HashMap<String, String> params)
	{
		String response = "";
		try
		{
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body is written before getResponseCode is called, because asking for the code
			// sends the request and the output stream can no longer be written after that.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(this.getPostDataString(params));
			writer.flush();
			writer.close();
			os.close();
			int responseCode = conn.getResponseCode();
			// Codes 200 to 206 count as success, and their body lines are joined with no
			// separator, so "a\nb" becomes "ab". A 204 gives "", and any other code also gives "".
			if (responseCode >= 200 && responseCode <= 206)
			{
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = br.readLine()) != null)
				{
					response += line;
				}
				br.close();
			}
			else
			{
				response = "";
			}
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * IDCM models read /sys/scan and pass its JSON object straight through. Other families scrape
	 * /main.html into a JSONObject with ssid, cloud_server_type, mac, cloud_types and networks
	 * keys, any of which can be absent.
	 */
	public void getWiFiAdhocProvisioningValues(Device.DcmModel dcmModel, ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningValues");
		if (dcmModel.family() == Device.DcmModelFamily.IDCMfamily) {
			this.getWiFiAdhocProvisioningValuesViaWebService(callback);
		} else {
			this.getWiFiAdhocProvisioningValuesViaWebPage(callback);
		}
	}

	/**
	 * IDCM models report success only as the integer station status 2. Other families report the
	 * raw Device_Status text scraped from param_status.html, whatever that text is.
	 */
	public void getWiFiAdhocProvisioningStatus(Device.DcmModel dcmModel, ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningStatus");
		if (dcmModel.family() == Device.DcmModelFamily.IDCMfamily) {
			this.getWiFiAdhocProvisioningStatusViaWebService(callback);
		} else {
			this.getWiFiAdhocProvisioningStatusViaWebPage(callback);
		}
	}

	/**
	 * Both paths read ssid, password and security from pendingValues, and the web-page path also
	 * reads install, which it sends as the cloud selection. A missing key fails through onFailure
	 * before any request is sent.
	 */
	public void postWiFiAdhocProvisioningParameters(Device.DcmModel dcmModel, JSONObject pendingValues, ServiceAgentCallback callback) {
		Log.d(TAG, "postWiFiAdhocProvisioningParameters");
		if (dcmModel.family() == Device.DcmModelFamily.IDCMfamily) {
			this.postWiFiAdhocProvisioningParametersViaWebService(pendingValues, callback);
		} else {
			this.postWiFiAdhocProvisioningParametersViaWebPage(pendingValues, callback);
		}
	}

	/**
	 * IDCM models post {"prov":{"client_ack":1}} to /sys; other families post the connect-form
	 * fields to /profiles_add.html.
	 */
	public void finalizeWiFiAdhocProvisioning(Device.DcmModel dcmModel, ServiceAgentCallback callback) {
		Log.d(TAG, "finalizeWiFiAdhocProvisioning");
		if (dcmModel.family() == Device.DcmModelFamily.IDCMfamily) {
			this.finalizeWiFiAdhocProvisioningViaWebService(callback);
		} else {
			this.finalizeWiFiAdhocProvisioningViaWebPage(callback);
		}
	}

	public void getWiFiSSIDList() {

	}

	public boolean isSSIDAvailable(String ssid) {
		return false;
	}

	// request method 0 = GET
	private void getWiFiAdhocProvisioningValuesViaWebPage(ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningValuesViaWebPage");
		// The URL is the URL_CONFIG_SERVER_IP resource combined with the page path.
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/main.html");

		this.sendStringRequest(Request.Method.GET, url, null, "Fetching provisioning values", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				try {
					// Scraper exceptions go to onFailure. A page without a non-empty var SSID
					// declaration yields null, and that null reaches onSuccess as the values.
					NetworkManager.this.fetchedProvisionValues = NetworkManager.this.extractValuesFromProvisioningWebPageResponse(object.toString());
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
					return;
				}
				if (callback != null) callback.onSuccess(NetworkManager.this.fetchedProvisionValues);
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	private void getWiFiAdhocProvisioningStatusViaWebPage(ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningStatusViaWebPage");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/param_status.html");

		this.sendStringRequest(Request.Method.GET, url, null, "Fetching status", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				try {
					NetworkManager.this.fetchedStatus = NetworkManager.this.extractStatusFromProvisioningWebPageResponse(object.toString());
					// A reply with no Device_Status element is turned into a
					// Resources.NotFoundException named status, so the caller gets a failure
					// rather than a null success.
					if (NetworkManager.this.fetchedStatus == null) {
						if (callback != null) callback.onFailure(new Resources.NotFoundException("status"));
						return;
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
					return;
				}
				if (callback != null) callback.onSuccess(NetworkManager.this.fetchedStatus);
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	// request method 1 = POST
	private void postWiFiAdhocProvisioningParametersViaWebPage(JSONObject pendingValues, ServiceAgentCallback callback) {
		Log.d(TAG, "postWiFiAdhocProvisioningParametersViaWebPage");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/profiles_add.html");

		// Field names mirror the hidden inputs of the page's frmProfileAdd form: the fixed PRR
		// list, the cloud selection, SSID, security type, password and priority 7.
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("__SL_P_PRR", "1,2,3,4,5,6,7");
			params.put("__SL_P_CST", pendingValues.getString("install"));
			params.put("__SL_P_P.A", pendingValues.getString("ssid"));
			params.put("__SL_P_P.B", pendingValues.getString("security"));
			params.put("__SL_P_P.C", pendingValues.getString("password"));
			params.put("__SL_P_P.D", "7");
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) callback.onFailure(new Exception("Unable to set post parameters"));
			return;
		}

		mapToQueryString(params);
		// Set on the inherited headersExtra map before sending: the device is asked to close the
		// connection after replying, and the body is declared as form data.
		headersExtra.put("Connection", "close");
		headersExtra.put("Content-Type", "application/x-www-form-urlencoded");

		this.sendRequest(Request.Method.POST, url, params, "Posting provisioning info", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					if (callback != null) callback.onSuccess(object);
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	private void finalizeWiFiAdhocProvisioningViaWebPage(ServiceAgentCallback callback) {
		Log.d(TAG, "finalizeWiFiAdhocProvisioningViaWebPage");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/profiles_add.html");

		// The same three fields as the page's frmProfileConnect form, where the page marks
		// __SL_P_US0 as the done-provisioning flag and __SL_P_S.D selects Station.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("__SL_P_P.E", "1");
		params.put("__SL_P_S.D", "Station");
		params.put("__SL_P_US0", "1");

		mapToQueryString(params);
		headersExtra.put("Connection", "close");
		headersExtra.put("Content-Type", "application/x-www-form-urlencoded");

		this.sendRequest(Request.Method.POST, url, params, "Finalizing provision", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					if (callback != null) callback.onSuccess(object);
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	/**
	 * Cuts out the text from the first var SSID declaration with a non-empty value up to the last
	 * var SCAN_COUNT (greedy, across lines). It then strips tabs and line breaks and reads each
	 * variable with its own pattern. Declarations outside that slice are never seen. If the SSID
	 * value is empty or SCAN_COUNT does not follow, the result is null.
	 */
	private JSONObject extractValuesFromProvisioningWebPageResponse(String message) throws Exception {
		JSONObject results = new JSONObject();

		String pattern = "(var SSID\\s*=\\s*\"[^\"]+\";.+)var SCAN_COUNT\\s*=\\s*";
		Pattern mypattern = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = mypattern.matcher(message);
		if (matcher.find()) {
			message = matcher.group(1);
		} else {
			message = null;
		}
		if (message == null) return null;
		// normalize html string
		message = message.replace("\t", "").replace("\r", "").replace("\n", "").replace("\\'", "\'");

		// Each field below is optional: a pattern that finds nothing leaves its key out of the
		// result. The JSONException handlers fire only if put rejects a value.
		pattern = "var SSID\\s*=\\s*\"([^\"]+)\";";
		mypattern = Pattern.compile(pattern);
		matcher = mypattern.matcher(message);
		if (matcher.find()) {
			try {
				results.put("ssid", matcher.group(1));
			} catch(JSONException e) {
				Log.e(TAG, "Unable to find ssid in provisioning web page.");
				throw new Exception("Unable to find ssid in provisioning web page.");
			}
		}

		pattern = "var CLOUD_SERVER_TYPE\\s*=\\s*\"([^\"]+)\";";
		mypattern = Pattern.compile(pattern);
		matcher = mypattern.matcher(message);
		if (matcher.find()) {
			try {
				results.put("cloud_server_type", matcher.group(1));
			} catch(JSONException e) {
				Log.e(TAG, "Unable to find cloud_server_type in provisioning web page.");
				throw new Exception("Unable to find cloud_server_type in provisioning web page.");
			}
		}

		pattern = "var MAC\\s*=\\s*\"([^\"]+)\";";
		mypattern = Pattern.compile(pattern);
		matcher = mypattern.matcher(message);
		if (matcher.find()) {
			try {
				results.put("mac", matcher.group(1));
			} catch(JSONException e) {
				Log.e(TAG, "Unable to find mac in provisioning web page.");
				throw new Exception("Unable to find mac in provisioning web page.");
			}
		}

		// Values are split on commas and their quotes removed, so a name that contains a comma is
		// split in two. Example: ["Not Configured", "Default Service", "Other"] gives ["Default
		// Service","Other"]. An empty list [] does not match, so the key is left out.
		pattern = "var CLOUD_TYPES\\s*=\\s*\\[([^\\]]+)\\];";
		mypattern = Pattern.compile(pattern);
		matcher = mypattern.matcher(message);
		if (matcher.find()) {
			String[] temp;
			String delimiter = ",";
			try {
				JSONArray values = new JSONArray();
				temp = matcher.group(1).split(delimiter);
				for (String value : temp) {
					value = value.trim().replace("\"", "");
					// The placeholder is dropped by its text, not by position. When it sits at
					// index 0, as in the sample page, position 0 of the result holds the page's
					// type 1.
					if (value.equalsIgnoreCase("Not Configured")) continue;
					values.put(value);
				}
				results.put("cloud_types", values);
			} catch(JSONException e) {
				Log.e(TAG, "Unable to find cloud_types in provisioning web page.");
				throw new Exception("Unable to find cloud_types in provisioning web page.");
			}
		}

		// The page pads its list with Unknown Token entries, which are skipped, so
		// ["A","B","Unknown Token"] gives ["A","B"]. An empty list [] does not match, and networks
		// is left out.
		pattern = "var SCAN_RESULTS\\s*=\\s*\\[([^\\]]+)\\];";
		mypattern = Pattern.compile(pattern);
		matcher = mypattern.matcher(message);
		if (matcher.find()) {
			String[] temp;
			String delimiter = ",";
			try {
				JSONArray values = new JSONArray();
				temp = matcher.group(1).split(delimiter);
				for (String value : temp) {
					value = value.trim().replace("\"", "");
					if (value.equalsIgnoreCase("Unknown Token")) continue;
					values.put(value);
				}
				results.put("networks", values);
			} catch(JSONException e) {
				Log.e(TAG, "Unable to find networks in provisioning web page.");
				throw new Exception("Unable to find networks in provisioning web page.");
			}
		}
		Log.d(TAG, "provisioning web page response values: " + results.toString());
		return results;
	}

	/**
	 * Returns the text between Device_Status"> and the next <, after removing tabs and line
	 * breaks, so <span id="Device_Status">TRUE</span> gives TRUE. Null input, a missing element or
	 * an empty element gives null.
	 */
	private String extractStatusFromProvisioningWebPageResponse(String message) {
		// normalize html string
		if (message == null) return null;

		message = new String(message);
		message = message.replace("\t", "").replace("\r", "").replace("\n", "").replace("\\'", "\'");

		String pattern = "Device_Status\\\">([^<]+)<";
		Pattern mypattern = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = mypattern.matcher(message);
		if (matcher.find()) {
			String status = matcher.group(1);
			Log.d(TAG, "found status of " + status);
			return status;
		} else {
			return null;
		}
	}

	/**
	 * Passes the JSON reply of /sys/scan through unchanged; this code does not check its shape.
	 */
	private void getWiFiAdhocProvisioningValuesViaWebService(final ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningValuesViaWebService");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/sys/scan");

		this.sendJsonRequest(Request.Method.GET, url, null, "Fetching provisioning values", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					if (callback != null) callback.onSuccess(object);
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	private void getWiFiAdhocProvisioningStatusViaWebService(final ServiceAgentCallback callback) {
		Log.d(TAG, "getWiFiAdhocProvisioningStatusViaWebService");

		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/sys");

		this.sendJsonRequest(Request.Method.GET, url, null, "Fetching status", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);

				try {
					// Reads connection.station; a missing object or a non-integer field throws,
					// and the catch below reports it through onFailure.
					JSONObject jsonObject = ((JSONObject)object).getJSONObject("connection").getJSONObject("station");
					int configured = jsonObject.getInt("configured");
					int status = jsonObject.getInt("status");
					Log.d(TAG, "configured="+configured+", status="+status);
					// Checks run in this order: an unconfigured station fails with a null
					// exception, status 2 succeeds with the integer 2, and any other status fails
					// with the device's failure text when there is one. Example: configured 1,
					// status 1 and failure "auth" give onFailure with message auth. Callers must
					// cope with a null exception.
					if (configured == 0) {
						if (callback != null) callback.onFailure(null);
						return;
					}
					if (status == 2) {
						if (callback != null) callback.onSuccess(status);
						return;
					}
					if (jsonObject == null || !jsonObject.has("failure")) {
						if (callback != null) callback.onFailure(null);
					} else {
						if (callback != null) callback.onFailure(new Exception(jsonObject.getString("failure")));
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	/**
	 * Sends ssid, key and an integer security as a JSON body. getInt accepts security stored as a
	 * number or as a numeric string such as "2"; any other value fails before posting.
	 */
	private void postWiFiAdhocProvisioningParametersViaWebService(JSONObject pendingValues, ServiceAgentCallback callback) {
		Log.d(TAG, "postWiFiAdhocProvisioningParametersViaWebService");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/sys/network");

		JSONObject params = new JSONObject();
		try {
			params.put("ssid", pendingValues.getString("ssid"));
			params.put("key", pendingValues.getString("password"));
			params.put("security", pendingValues.getInt("security"));
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) callback.onFailure(new Exception("Unable to set post parameters"));
			return;
		}

		this.sendJsonRequest(Request.Method.POST, url, params, "Posting provisioning info", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					if (callback != null) callback.onSuccess(object);
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	private void finalizeWiFiAdhocProvisioningViaWebService(final ServiceAgentCallback callback) {
		Log.d(TAG, "postWiFiAdhocProvisioningParametersViaWebService");
		String url = this.getEndpointUrl(R.string.URL_CONFIG_SERVER_IP, "/sys");

		// Builds the acknowledgement body; the JSONException branch runs only if put rejects a
		// value.
		JSONObject params = new JSONObject();
		try {
			JSONObject prov = new JSONObject();
			prov.put("client_ack", 1);
			params.put("prov", prov);
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) callback.onFailure(new Exception("Unable to set post parameters"));
			return;
		}

		this.sendJsonRequest(Request.Method.POST, url, params, "Finalizing provision", "Unknown error", false, false, false, null, 0, new ServiceAgentCallback() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				try {
					if (callback != null) callback.onSuccess(object);
				} catch(Exception e) {
					e.printStackTrace();
					if (callback != null) callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				e.printStackTrace();
				if (callback != null) callback.onFailure(e);
			}
		});
	}

	/**
	 * Runs the page scraper on TEST_RESPONSE_STRING and logs the JSON. A null result makes
	 * toString throw; the catch takes that exception and logs it as an error instead of crashing.
	 */
	public void testWebPageParsing() {
		try {
			Log.i(TAG, "testWebPageParsing: " + this.extractValuesFromProvisioningWebPageResponse(TEST_RESPONSE_STRING).toString());
		} catch (Exception e) {
			Log.e(TAG, "error=" + e.getLocalizedMessage());
		}
		return;
	}

	/**
	 * Inner class, so each broadcast can replace the outer instance's scan lists and fire its
	 * waiting callback.
	 */
	class WifiReceiver extends BroadcastReceiver {

		// Called when Wi-Fi scan results are available
		public void onReceive(Context c, Intent intent) {

			// New lists replace the old ones, so entries from an earlier scan never mix with new
			// ones.
			NetworkManager.this.connections = new ArrayList<String>();
			NetworkManager.this.signal_strength = new ArrayList<Integer>();
			sb = new StringBuilder();
			List<ScanResult> wifiList;
			// Each entry's level is its signal strength in dBm, stored at the same index as its
			// SSID.
			wifiList = NetworkManager.this.mainWifi.getScanResults();
			for (int i = 0; i < wifiList.size(); i++) {
				NetworkManager.this.connections.add(wifiList.get(i).SSID);
				Integer level = wifiList.get(i).level;
				NetworkManager.this.signal_strength.add(level);
			}

			// An empty scan leaves the callback waiting for a later broadcast instead of reporting
			// that no devices were found.
			if (!NetworkManager.this.connections.isEmpty()) {
				if (NetworkManager.this.waitingScanCallback != null) {
					// The serial comes from DCMManager's pending setup, which has to be set
					// whenever a callback is waiting and scan results arrive.
					PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
					HashMap<String, Integer> results = NetworkManager.this.getDCMsInAdhocModeForSerial(pendingSetup.serialNumber);
					ServiceAgentCallback callback = NetworkManager.this.waitingScanCallback;
					// Clearing the field before calling keeps the callback to a single call.
					NetworkManager.this.waitingScanCallback = null;
					callback.onSuccess(results);
				}
			}
		}

	}
}
