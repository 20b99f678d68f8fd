package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignInTest extends AppTestCase {

	@Test
	public void registeredAccountSignsInToTheMainTabs() throws Exception {
		MainTabActivity main = signIn();
		assertEquals(ME, com.brileno.sns.app.mgr.TencentManager.getInstance().getOpenID());
	}
}
