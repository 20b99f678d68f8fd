package com.brileno.sns.server;

import org.json.JSONArray;

/** Reads what the replacement server keeps of an account that no action answers (issue 9's tests). */
public class ProfileProbe {
	/** The problems an account reported through customService.do?submitProblem. */
	public static JSONArray problems(Data d, String openid) {
		// Read straight from the stored account, since no server action returns problems.
		return new JSONArray(d.accounts.get(openid).problems);
	}
}
