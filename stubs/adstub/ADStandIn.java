/*
 * Stand-in for Active Directory, which can't be had here: UnboundID LDAP SDK's in-memory directory
 * server, loaded with the users of stubs/ad-users.ldif, on localhost over plain LDAP and LDAPS.
 * The LDAPS certificate (subject alternative names localhost and 127.0.0.1) is generated into
 * target/ on the first start; the same file is the callers' javax.net.ssl.trustStore.
 */
package adstub;

import java.io.File;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class ADStandIn
{
	public static final String BASE_DN = "DC=example,DC=com";
	public static final String ADMIN_DN = "CN=admin,DC=example,DC=com";
	public static final String ADMIN_PWD = "adminpass";
	public static final String TRUST_STORE = "target/ad-stand-in.p12";
	public static final String TRUST_STORE_PWD = "changeit";

	// port 0 takes a free port: ask the server with getListenPort("LDAP") / getListenPort("LDAPS")
	public static InMemoryDirectoryServer start(int ldapPort, int ldapsPort) throws Exception
	{
		File store = new File(TRUST_STORE);
		if (!store.exists())
		{
			ResultCode rc = ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate",
				"--keystore", TRUST_STORE, "--keystore-password", TRUST_STORE_PWD, "--keystore-type", "PKCS12",
				"--alias", "server", "--subject-dn", "CN=localhost",
				"--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1");
			if (rc != ResultCode.SUCCESS) throw new IllegalStateException("certificate not generated: " + rc);
		}
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(store, TRUST_STORE_PWD.toCharArray(), "PKCS12", "server"), null);
		InetAddress localhost = InetAddress.getLoopbackAddress();

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		// With a null schema the in-memory server checks entries against no schema, so entries and
		// attributes such as sAMAccountName load as given, unlike Active Directory, which enforces
		// its schema on every entry.
		config.setSchema(null);
		// The admin can bind with this password although no entry for it exists in the directory;
		// an Active Directory bind needs an existing account.
		config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PWD);
		config.setListenerConfigs(
			InMemoryListenerConfig.createLDAPConfig("LDAP", localhost, ldapPort, null),
			InMemoryListenerConfig.createLDAPSConfig("LDAPS", localhost, ldapsPort, ssl.createSSLServerSocketFactory(), null));

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/ad-users.ldif");
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		int ldapPort = (args.length > 0) ? Integer.parseInt(args[0]) : 10389;
		int ldapsPort = (args.length > 1) ? Integer.parseInt(args[1]) : 10636;
		InMemoryDirectoryServer server = start(ldapPort, ldapsPort);

		System.out.println("LDAP  localhost:" + server.getListenPort("LDAP"));
		System.out.println("LDAPS localhost:" + server.getListenPort("LDAPS"));
		System.out.println("base DN  " + BASE_DN);
		System.out.println("admin DN " + ADMIN_DN + ", password " + ADMIN_PWD);
		for (SearchResultEntry user : server.search(BASE_DN, SearchScope.SUB, "(objectClass=user)").getSearchEntries())
		{
			System.out.println("user " + user.getAttributeValue("sAMAccountName") + ": " + user.getDN());
		}
		System.out.println("trust store " + new File(TRUST_STORE).getAbsolutePath() + ", password " + TRUST_STORE_PWD);
		System.out.println("running until stopped (Ctrl-C)");
		Thread.currentThread().join();
	}
}
