/*
 * Tests ADUtilSSL's static calls against one in-memory directory that every test in the class
 * shares, started before any test and shut down after all of them. The LDAP and LDAPS ports are
 * kept as strings because ADUtilSSL takes the port as a String. The tests cover the SHA-1 password
 * encodings, the profile map from searchUser, the integer status codes and the map form of
 * adBinding, the two login checks, and the same calls over LDAPS.
 */
package nets.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import adstub.ADStandIn;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

// Runs against the Active Directory stand-in (stubs/): hong stores his password in clear text, kim in the SHA-1 form.
public class ADUtilSSLTest
{
	private static final String HOST = "localhost";
	private static final String BASE = ADStandIn.BASE_DN;
	private static final String ADMIN = ADStandIn.ADMIN_DN;
	private static final String ADMIN_PWD = ADStandIn.ADMIN_PWD;

	private static InMemoryDirectoryServer server;
	private static String ldap;
	private static String ldaps;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		// Port 0 for both listeners lets the system pick free ports, so runs do not clash; the
		// real ports are read back by listener name on the next two lines.
		server = ADStandIn.start(0, 0);
		ldap = String.valueOf(server.getListenPort("LDAP"));
		ldaps = String.valueOf(server.getListenPort("LDAPS"));
	}

	@AfterClass
	public static void stopDirectory()
	{
		// Passing true also closes any client connections still open.
		server.shutDown(true);
	}

	// "password" -> W6ph5Mm5Pz8GgiULbPgzG37mj9g= (openssl sha1 -binary | base64)
	@Test
	public void sha1PasswordForms() throws Exception
	{
		// A SHA-1 digest is 20 bytes, which Base64 turns into 28 characters ending in one '='.
		// getSHA1Pwd drops that padding, and getSHA1PwdEx keeps it and adds the {SHA} prefix.
		assertEquals("W6ql9Lq7Mk0AicKMnKmfN24uo2l", ADUtilSSL.getSHA1Pwd("password"));
		assertEquals("{SHA}W6ql9Lq7Mk0AicKMnKmfN24uo2l=", ADUtilSSL.getSHA1PwdEx("password"));
	}

	@Test
	public void searchUserReadsProfile()
	{
		// Map equality compares the whole map, so searchUser must return exactly these eleven
		// keys: a missing or extra key fails the test.
		Map expected = new HashMap();
		expected.put("binding", "T");
		expected.put("userName", "Hong Gildong");
		expected.put("deptCD", "D100");
		expected.put("deptName", "Security Team");
		expected.put("agencyCD", "A10");
		expected.put("agencyName", "Head Office");
		expected.put("positionCD", "P03");
		expected.put("positionName", "Manager");
		expected.put("companyCD", "C01");
		expected.put("companyName", "Example Corp");
		expected.put("errorMsg", "NO-ERROR");
		assertEquals(expected, ADUtilSSL.searchUser(HOST, ldap, BASE, "hong", "password", false));

		// kim binds only through the SHA-1 retry; attributes he lacks come back empty
		Map kim = ADUtilSSL.searchUser(HOST, ldap, BASE, "kim", "secret", false);
		assertEquals("T", kim.get("binding"));
		assertEquals("Kim Cheolsu", kim.get("userName"));
		// An attribute missing from the entry gives an empty string, not null.
		assertEquals("", kim.get("deptCD"));

		Map wrong = ADUtilSSL.searchUser(HOST, ldap, BASE, "hong", "wrong", false);
		assertEquals("F", wrong.get("binding"));
		// LDAP result code 49 is invalidCredentials. The message is also passed as the assertion
		// message, so a failure prints what came back.
		assertTrue((String)wrong.get("errorMsg"), ((String)wrong.get("errorMsg")).contains("error code 49"));
	}

	@Test
	public void adminBindingStatusCodes() throws Exception
	{
		// Status codes as asserted: 1 success, -9 wrong user password, -8 user not found (a '*'
		// login gives -8 too), -6 blank login, -7 empty user password, -2 wrong admin password, -3
		// empty admin DN, -4 empty admin password, -1 no connection.
		assertEquals(1, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, "kim", "secret"));
		assertEquals(-9, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, "kim", "wrong"));
		assertEquals(-8, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, "nobody", "secret"));
		assertEquals(-8, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, "*", "secret"));
		assertEquals(-6, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, " ", "secret"));
		assertEquals(-7, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, ADMIN_PWD, false, "kim", ""));
		assertEquals(-2, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, "wrong", false, "kim", "secret"));
		assertEquals(-3, ADUtilSSL.adBinding(HOST, ldap, BASE, "", ADMIN_PWD, false, "kim", "secret"));
		assertEquals(-4, ADUtilSSL.adBinding(HOST, ldap, BASE, ADMIN, "", false, "kim", "secret"));

		int closedPort;
		// The socket takes a free port and closes at the end of the try, so nothing is listening
		// on that port when adBinding connects.
		try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
		assertEquals(-1, ADUtilSSL.adBinding(HOST, String.valueOf(closedPort), BASE, ADMIN, ADMIN_PWD, false, "kim", "secret"));
	}

	@Test
	public void userBindingMap() throws Exception
	{
		// This six-argument overload binds as the user and returns a map rather than a status
		// code.
		Map map = ADUtilSSL.adBinding(HOST, ldap, BASE, "hong", "password", false);
		assertEquals("T", map.get("binding"));
		assertEquals("Hong Gildong", map.get("userName"));

		// a user with no sn still binds, with an empty name
		server.add("dn: CN=lee," + BASE, "objectClass: user", "cn: lee", "sAMAccountName: lee", "userPassword: pass", "epdeptn: Audit Team");
		// The entry added above stays in the shared server for any test that runs later in this
		// class.
		map = ADUtilSSL.adBinding(HOST, ldap, BASE, "lee", "pass", false);
		assertEquals("T", map.get("binding"));
		assertEquals("", map.get("userName"));

		map = ADUtilSSL.adBinding(HOST, ldap, BASE, "hong", "wrong", false);
		assertEquals("F", map.get("binding"));
		assertTrue((String)map.get("errorMsg"), ((String)map.get("errorMsg")).contains("error code 49"));
	}

	@Test
	public void loginChecks() throws Exception
	{
		// loginT reports a wrong password as false, while loginTest throws AuthenticationException
		// instead.
		assertTrue(ADUtilSSL.loginT(HOST, ldap, BASE, "kim", "secret", false));
		assertFalse(ADUtilSSL.loginT(HOST, ldap, BASE, "kim", "wrong", false));
		assertTrue(ADUtilSSL.loginTest(HOST, ldap, BASE, "hong", "password", false));
		try
		{
			ADUtilSSL.loginTest(HOST, ldap, BASE, "hong", "wrong", false);
			fail("wrong password signed in");
		}
		catch (AuthenticationException e) {}
	}

	@Test
	public void sslCalls()
	{
		assertEquals("Hong Gildong", ADUtilSSL.searchUser(HOST, ldaps, BASE, "hong", "password", true).get("userName"));
		assertEquals(1, ADUtilSSL.adBinding(HOST, ldaps, BASE, ADMIN, ADMIN_PWD, true, "kim", "secret"));
		assertTrue(ADUtilSSL.loginT(HOST, ldaps, BASE, "kim", "secret", true));
	}
}
