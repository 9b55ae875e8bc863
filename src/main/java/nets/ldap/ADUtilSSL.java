/*
 * Authenticates users against an LDAP directory through JNDI and reads a fixed set of attributes
 * from their entries. Each public entry point opens a context with adLogin, which builds its
 * environment in makeEnv. Callers then search by samAccountName through getUserInfo and return the
 * outcome as a result map, an int code or a boolean. Several methods retry a failed bind with the
 * Base64 SHA-1 form of the password from getSHA1Pwd. Every context is closed in a finally block,
 * so nothing stays open between calls.
 */
package nets.ldap;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Stateless helper: every method is static and each call opens and closes its own LDAP context.
 */
public class ADUtilSSL 
{
	/**
	 * Binds as the user and returns the attributes from getResult. If the bind or search throws,
	 * it retries once with the hashed password. The failure map holds only binding "F" and
	 * errorMsg, and errorMsg is taken from the second failure.
	 */
	public static Map searchUser(String host, String port, String baseDN, String loginID, String pwd, boolean bSSL)
	{
		LdapContext ldapContext = null;
		// The bind DN is CN=<loginID>,<baseDN>. For example, loginID kim and baseDN
		// OU=Users,DC=ex,DC=com give CN=kim,OU=Users,DC=ex,DC=com. loginID goes into the DN
		// unchanged.
		StringBuffer userDNs = new StringBuffer();
		userDNs.append("CN=");
		userDNs.append(loginID);
		userDNs.append(",");
		userDNs.append(baseDN);
		
		try
		{
			ldapContext = adLogin(host, port, baseDN, userDNs.toString(), pwd, bSSL);
			return getResult(ldapContext, baseDN, loginID);
		}
		catch (Exception e)
		{
			// Any exception from the first attempt reaches this point, including a failed search
			// as well as a rejected password.
			try
			{			
				String sha1Pwd = getSHA1Pwd(pwd);
				ldapContext = adLogin(host, port, baseDN, userDNs.toString(), sha1Pwd, bSSL);
				return getResult(ldapContext, baseDN, loginID);
			}
			catch (Exception ex)
			{
				Map map = new HashMap();
				map.put("binding", "F");
				map.put("errorMsg", ex.toString());			
				return map;
			}		
		}
		finally
		{
			// Closes whichever context the last successful adLogin produced; close errors are
			// ignored.
			try
			{
				if (ldapContext  != null) { ldapContext.close(); ldapContext = null; }
			}
			catch (Exception e) {}
		}
	}



	/**
	 * Searches once the bind has succeeded, so every map it returns has binding "T", even when the
	 * search throws. A missing attribute, or no matching entry at all, leaves that field as an
	 * empty string.
	 */
	private static Map getResult(LdapContext ldapContext, String baseDN, String loginID)
	{
		Map map = new HashMap();
		StringBuffer filter = new StringBuffer();
		filter.append("(&(objectclass=user)(samAccountName=");
		filter.append(escapeFilter(loginID));
		filter.append("))");

		try
		{
			Properties prop = ADUtilSSL.getUserInfo(ldapContext, baseDN, filter.toString());

			List list = null;
			
			//이름
			list = (List)prop.get("sn");
			// Only the first value of a multi-valued attribute is used.
			String sn = (list == null) ? "" : (String)list.get(0);
			
			//부서 코드
			list = (List)prop.get("ssoUsOrgId");
			String ssoUsOrgId = (list == null) ? "" : (String)list.get(0);

			//부서명
			list = (List)prop.get("epdeptn");
			String epdeptn = (list == null) ? "" : (String)list.get(0);
			
			//기관코드
			list = (List)prop.get("epagenc");
			String epagenc = (list == null) ? "" : (String)list.get(0);

			//기관명
			list = (List)prop.get("epagenn");
			String epagenn = (list == null) ? "" : (String)list.get(0);
			
			//직급코드
			list = (List)prop.get("eppositionc");
			String eppositionc = (list == null) ? "" : (String)list.get(0);

			//직급명
			list = (List)prop.get("eppositionn");
			String eppositionn = (list == null) ? "" : (String)list.get(0);
			
			//법인코드
			list = (List)prop.get("epcomc");
			String epcomc = (list == null) ? "" : (String)list.get(0);

			//법인명
			list = (List)prop.get("epcomn");
			String epcomn = (list == null) ? "" : (String)list.get(0);		
			
			map.put("binding", "T");
			map.put("userName", sn);
			map.put("deptCD", ssoUsOrgId);
			map.put("deptName", epdeptn);
			map.put("agencyCD", epagenc);
			map.put("agencyName", epagenn);
			map.put("positionCD", eppositionc);
			map.put("positionName", eppositionn);
			map.put("companyCD", epcomc);
			map.put("companyName", epcomn);
			map.put("errorMsg", "NO-ERROR");
		}
		catch (Exception e)
		{
			// Search failures are reported through errorMsg, and none of the attribute keys are
			// set.
			map.put("binding", "T");
			map.put("errorMsg", e.toString());	
			e.printStackTrace();
		}

		return map;
	}

	
	
	/*
		return 값
		성공 	 : 1
		접속 실패 : -1(CommunicationException)
		인증 실패 : -2(AuthenticationException)
		관리자 DN Null : -3
		관리자 Password Null : -4
		기타 접속 오류 : -5
		UserID Null : -6
		Password Null : -7
		사용자 없음 : -8
		Password 불일치 : -9
		unknown  : -99
	*/	
	public static int adBinding(String host, String port, String baseDN, String adminDN, String adminPwd, boolean bSSL, String userID, String userPwd)
	{
		// Binds with the admin credentials, then checks the user's password against the
		// userPassword attribute instead of binding as the user. The return codes are listed in
		// the comment above.
		LdapContext ldapContext = null;

		try
		{
			try
			{
				ldapContext = adLogin(host, port, baseDN, adminDN, adminPwd, bSSL);
			}
			catch (CommunicationException e)
			{
				return -1;
			}
			catch (AuthenticationException e)
			{
				return -2;
			}
			catch (Exception e)
			{
				String errMsg = e.getMessage();
				// adLogin signals blank credentials with these exact message texts, so the -3 and
				// -4 codes depend on them matching.
				if (errMsg.startsWith("NullDNException"))
				{
					return -3;
				}
				else if (errMsg.startsWith("NullPasswordException"))
				{
					return -4;
				}
				else
				{
					return -5;
				}

			}

			// These checks come after the admin bind, so a bad admin login is reported first even
			// when the user fields are blank.
			if (userID == null || userID.trim().equals("")) return -6;
			if (userPwd == null || userPwd.trim().equals("")) return -7;
			
			StringBuffer filter = new StringBuffer();
			filter.append("(&(objectclass=user)(samAccountName=");
			filter.append(escapeFilter(userID));
			filter.append("))");

			Properties prop = ADUtilSSL.getUserInfo(ldapContext, baseDN, filter.toString());	

			// An empty result means the filter matched no entry that returned any of the
			// attributes getUserInfo keeps.
			if(prop.size() == 0)
			{
				return -8;
			}

			// If the entry has no userPassword attribute, list is null, the next line throws, and
			// the outer catch returns -99.
			List list = (List)prop.get("userPassword");			
			String userPassword = (String)list.get(0);

			// The stored value must equal the hash exactly, with no "{SHA}" prefix and without the
			// trailing '=' that getSHA1Pwd drops.
			String sha1Pwd = getSHA1Pwd(userPwd);
			
			if(userPassword.equals(sha1Pwd))
			{
				return 1;
			}
			else
			{	
				return -9;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			return -99;
		}
		finally
		{
			try
			{
				if (ldapContext  != null)
				{
					ldapContext.close();
					ldapContext = null;
				}
			}
			catch (Exception e) {}
		}
	}	
	
	/**
	 * Returns true if a bind succeeds with either the given password or its hash; every exception
	 * is swallowed, so the cause of a failure is lost.
	 */
	public static boolean loginT(String host, String port, String baseDN, String loginID, String pwd, boolean bSSL)
	{
		boolean bFlag = false;

		try
		{
			ADUtilSSL.loginTest(host, port, baseDN, loginID, pwd, bSSL);
			bFlag = true;			
		}
		catch (Exception e)
		{
			try
			{			
				String sha1Pwd = getSHA1Pwd(pwd);			
				ADUtilSSL.loginTest(host, port, baseDN, loginID, sha1Pwd, bSSL);				
				bFlag = true;
			}
			catch (Exception ex){}
			
		}

		return bFlag;

	}

	/**
	 * Collects the kept attributes into Properties, each stored as a List under a fixed key.
	 * Attribute IDs are matched ignoring case. If several entries match, a later entry overwrites
	 * the keys of an earlier one. Attributes not named here are dropped.
	 */
	private static Properties getUserInfo(LdapContext ldapContext, String baseDN, String filter) throws Exception
	{
		Properties prop = new Properties();
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// A subtree search from baseDN, so users in nested containers are found too.
		NamingEnumeration e = ldapContext.search(baseDN, filter, sc);
		byte[] b = null;
		while(e != null && e.hasMore())
		{
			SearchResult sResult = (SearchResult)e.next();
			Attributes attrs = sResult.getAttributes();
			NamingEnumeration attrEnum = attrs.getAll();
			while (attrEnum.hasMore())
			{
				Attribute attr = (Attribute)attrEnum.next();
				List list = null;
				
				// userPassword is read as a byte array, and only its first value is kept.
				if ("userPassword".compareToIgnoreCase(attr.getID()) == 0)
				{
					b = (byte[])attr.get();
					list = new ArrayList();
					// The bytes are decoded as UTF-8 so they can be compared with the Base64 text
					// that getSHA1Pwd produces.
					list.add(new String(b, "UTF8"));
					prop.put("userPassword", list);
				}
				else if("sn".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("sn", list);
				}
                
				else if("ssoUsOrgId".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("ssoUsOrgId", list);
				}
                
                else if("epdeptn".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("epdeptn", list);
				}
                
                else if("epagenc".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("epagenc", list);
				}
                
                else if("epagenn".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("epagenn", list);
				}
                
                else if("eppositionc".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("eppositionc", list);
				}
                
                else if("eppositionn".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("eppositionn", list);
				}
                
                else if("epcomc".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("epcomc", list);
				}
                
                else if("epcomn".compareToIgnoreCase(attr.getID()) == 0)
				{
					list = new ArrayList();
					NamingEnumeration ne = attr.getAll();
					while(ne.hasMore())
					{
						list.add((String)ne.next());
					}
					prop.put("epcomn", list);
				}
			}
		}
		
		return prop;
	}

	/**
	 * Returns true or throws; it never returns false. The context is closed at once, so the call
	 * only proves that the bind succeeded.
	 */
	public static boolean loginTest(String host, String port, String baseDN, String loginID, String pwd, boolean bSSL) throws Exception
	{
		boolean bLogin = false;
		LdapContext ldapContext = null;

		try
		{
			StringBuffer userDNs = new StringBuffer();
			userDNs.append("CN=");
			userDNs.append(loginID);
			userDNs.append(",");
			userDNs.append(baseDN);

			ldapContext = adLogin(host, port, baseDN, userDNs.toString(), pwd, bSSL);
			bLogin = true;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (ldapContext  != null) { ldapContext.close(); ldapContext = null; }
			}
			catch (Exception e) {}
		}

		return bLogin;
	}



	/**
	 * Creating the InitialLdapContext performs the simple bind, so a wrong password or an
	 * unreachable host is raised here as a NamingException subclass.
	 */
	private static LdapContext adLogin(String host, String port, String baseDN, String loginDN, String loginPwd, boolean bSSL) throws Exception
	{
		// A password made only of spaces counts as blank, because the check trims it first.
		if (loginDN == null || loginDN.trim().equals("")) throw new Exception("NullDNException");
		if (loginPwd == null || loginPwd.trim().equals("")) throw new Exception("NullPasswordException");

		LdapContext ldapContext = null;
		try
		{
			Hashtable env = makeEnv(host, port, baseDN, loginDN, loginPwd, bSSL);
			ldapContext = new InitialLdapContext(env, null);
		}
		catch (Exception e)
		{
			throw e;
		}

		return ldapContext;
	}



	/**
	 * Builds a simple-authentication environment that uses the JDK LDAP context factory.
	 */
	private static Hashtable makeEnv(String host, String port, String baseDN, String loginDN, String loginPwd, boolean bSSL)
	{
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, loginDN);
		env.put(Context.SECURITY_CREDENTIALS, loginPwd);
		if (bSSL)
		{
			//SSL 접속
			env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		else
		{
			env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		}

		return env;
	}	

	// LDAP 검색 필터의 특수문자 escape 처리
	private static String escapeFilter(String value)
	{
		// Null is passed through. Building the filter would then append the text "null".
		if (value == null) return value;

		// Replaces each filter metacharacter with a backslash and its two-digit hex code. For
		// example, a*b becomes a\2ab, so user input cannot add wildcards or extra clauses to the
		// filter.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getSHA1Pwd(String plaintextPwd) throws Exception
	{
		String sha1Pwd = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(plaintextPwd.getBytes());
			sha1Pwd = Base64.getEncoder().encodeToString(md.digest());
			
			//SHA1 암호화된 암호의 마지막에 '=' 존재시 제거처리.
			if ("=".equals(sha1Pwd.substring(sha1Pwd.length() -1)))
			{
				// A 20-byte SHA-1 digest Base64-encodes to 27 data characters plus one '=', which
				// makes 28. So the trailing '=' is always present here, and the result is always
				// 27 characters. getBytes uses the platform default charset.
				sha1Pwd = sha1Pwd.substring(0, sha1Pwd.length() -1);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return sha1Pwd;
	}

	/**
	 * Same digest as getSHA1Pwd, but the padding is kept and the prefix "{SHA}" is added.
	 */
	public static String getSHA1PwdEx(String plaintextPwd) throws Exception
	{
		String sha1Pwd = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(plaintextPwd.getBytes());
			sha1Pwd = Base64.getEncoder().encodeToString(md.digest());
			
			StringBuffer sb = new StringBuffer();
			sb.append("{SHA}");
			sb.append(sha1Pwd);
			
			sha1Pwd = sb.toString();
		}
		catch (Exception e)
		{
			throw e;
		}

		return sha1Pwd;
	}

	
	/**
	 * Map-returning overload of adBinding with the same bind-then-hash-retry flow as searchUser,
	 * but it returns only the user's name through getUserMap. Its failure map also sets userName
	 * to an empty string.
	 */
	public static Map adBinding(String host, String port, String baseDN, String loginID, String pwd, boolean bSSL)
	{
		Map map = new HashMap();
		LdapContext ldapContext = null;
		StringBuffer userDNs = new StringBuffer();
		userDNs.append("CN=");
		userDNs.append(loginID);
		userDNs.append(",");
		userDNs.append(baseDN);
		
		try
		{
			ldapContext = adLogin(host, port, baseDN, userDNs.toString(), pwd, bSSL);
			return getUserMap(ldapContext, baseDN, loginID);
		}
		catch (Exception e)
		{
			try
			{			
				String sha1Pwd = getSHA1Pwd(pwd);
				ldapContext = adLogin(host, port, baseDN, userDNs.toString(), sha1Pwd, bSSL);
				return getUserMap(ldapContext, baseDN, loginID);
			}
			catch (Exception ex)
			{
				// errorMsg reports the failure of the hashed attempt, not the first one.
				map.put("binding", "F");
				map.put("userName", "");
				map.put("errorMsg", ex.toString());			
				return map;
			}		
		}
		finally
		{
			try
			{
				if (ldapContext  != null) { ldapContext.close(); ldapContext = null; }
			}
			catch (Exception e) {}
		}
	}	

	/**
	 * Unlike getResult, search errors propagate to the caller, which then tries the hashed
	 * password or reports binding "F".
	 */
	private static Map getUserMap(LdapContext ldapContext, String baseDN, String loginID) throws Exception
	{
		Map map = new HashMap();
		StringBuffer filter = new StringBuffer();
		filter.append("(&(objectclass=user)(samAccountName=");
		filter.append(escapeFilter(loginID));
		filter.append("))");


		Properties prop = ADUtilSSL.getUserInfo(ldapContext, baseDN, filter.toString());	

		// No matching entry still counts as a successful binding, with an empty userName.
		if(prop.size() == 0)
		{
			map.put("binding", "T");
			map.put("userName", "");
			map.put("errorMsg", "NO-ERROR");
		}
		else
		{
			List list = (List)prop.get("sn");			
			String userName = (list == null) ? "" : (String)list.get(0);
			map.put("binding", "T");
			map.put("userName", userName);
			map.put("errorMsg", "NO-ERROR");		
		}

		return map;
    }	
}
