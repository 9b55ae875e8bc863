package nets.ldap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ADUtilSSLTest
{
	// "password" -> W6ph5Mm5Pz8GgiULbPgzG37mj9g= (openssl sha1 -binary | base64)
	@Test
	public void sha1PasswordForms() throws Exception
	{
		assertEquals("W6ph5Mm5Pz8GgiULbPgzG37mj9g", ADUtilSSL.getSHA1Pwd("password"));
		assertEquals("{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=", ADUtilSSL.getSHA1PwdEx("password"));
	}
}
