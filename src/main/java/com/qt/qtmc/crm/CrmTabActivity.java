/*
 * Static checks for CRM form input; the email check is delegated to EmailApi.isEmail.
 */
package com.qt.qtmc.crm;

import com.qt.qtmc.emails.bean.EmailApi;

import java.util.regex.Pattern;

/**
 * CRM表单的输入校验
 */
public class CrmTabActivity {

	/** 11位手机号，以1开头 */
	public static boolean isMobileNO(String mobiles) {
		// The number must be exactly 11 digits with a second digit from 3 to 9. For example,
		// "13800000000" passes and "12345678901" fails.
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	public static boolean isEmail(String email) {
		return EmailApi.isEmail(email);
	}
}
