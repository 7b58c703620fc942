package com.valrabex.codelogin.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class CodeloginTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeModule() throws Exception {
		Codelogin.getInstance(context).close();
	}

	@Test
	public void registersWithSevenFieldCode() throws Exception {
		SignInServer vts = Servers.vts();
		vts.allow("seven", "1234", SignInServer.NO_PIN);
		Codelogin codelogin = Codelogin.getInstance(context);
		assertEquals(Codelogin.Status.NOT_REGISTERED, codelogin.getStatus());
		codelogin.enableLog(true);
		CodeloginResult result = codelogin.register(new CodeloginScannedCode(CodeloginScannedCode.Code.QR_CODE, Servers.sevenFields("1234", "seven")));
		assertEquals(CodeloginResult.Result.OK, result.getResult());
		assertEquals(Codelogin.Status.REGISTERED, codelogin.getStatus());
	}
}
