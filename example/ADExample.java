/*
 * One short run of ADUtilSSL against a directory (see README):
 * java -cp target/classes example/ADExample.java host port baseDN loginID password ssl adminDN adminPassword
 */
import nets.ldap.ADUtilSSL;

public class ADExample
{
	public static void main(String[] args) throws Exception
	{
		String host = args[0], port = args[1], baseDN = args[2], loginID = args[3], pwd = args[4];
		boolean bSSL = Boolean.parseBoolean(args[5]);

		System.out.println("searchUser: " + ADUtilSSL.searchUser(host, port, baseDN, loginID, pwd, bSSL));
		System.out.println("adBinding:  " + ADUtilSSL.adBinding(host, port, baseDN, args[6], args[7], bSSL, loginID, pwd));
		System.out.println("loginT:     " + ADUtilSSL.loginT(host, port, baseDN, loginID, pwd, bSSL));
	}
}
