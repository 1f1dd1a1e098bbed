/*
 * Runs a fixed sequence of requests through one TACACSClient and one session, and prints each
 * reply. runDemo sends an accounting start, an authorization request, then CHAP, PAP, MS-CHAP and
 * ARAP authentications, and finally an accounting stop. Before each step it changes the session's
 * authentication type, service or request attributes, and it calls client.reset() before each
 * request after the first. This object is passed to createSession as the TACACSCallback, so
 * replies reach acceptTACACSReply. That method prints them and, for some authentication statuses,
 * verifies ARAP data or sends a continue request.
 */
package com.calvilin.tacacs.examples.client;

import com.calvilin.tacacs.AccountingPacket;
import com.calvilin.tacacs.AttributeList;
import com.calvilin.tacacs.AuthenticationPacket;
import com.calvilin.tacacs.AuthorizationPacket;
import com.calvilin.tacacs.Packet;
import com.calvilin.tacacs.TAC;
import com.calvilin.tacacs.TACACSCallback;
import com.calvilin.tacacs.TACACSClient;
import com.calvilin.tacacs.TACACSException;
import com.calvilin.tacacs.TACACSSession;
import com.calvilin.tacacs.util.Util;

import java.net.InetAddress;

public class Client implements TACACSCallback
{
	/* Set these variables to whatever values you need */
	String				serverHost		= TAC.toString("");
	/**
	 * runDemo passes secret to the client and resolves serverHost; the CHAP, MS-CHAP and ARAP
	 * steps and the ARAP check in acceptTACACSReply pass the same literal that password is built
	 * from.
	 */
	String				secret			= TAC.toString("0.65)6>q6;&U");
	String				userName		= TAC.toString("?901[");
	String				password		= TAC.toString("=?63p.(Y");
	String				remoteAddress	= TAC.toString("");
	String				port			= TAC.toString("");
	private TACACSSession		session;
	private TACACSClient		client;
	/**
	 * Set in runDemo from the packet that built the ARAP data and read back in acceptTACACSReply
	 * to verify an ARAP pass reply.
	 */
	private byte[]				arapChallenge;

	public static void main(String[] args)
	{
		try
		{
			Client demo = new Client();
			demo.runDemo();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void runDemo() throws Exception
	{
		/* set to your desired tacacs server IP address */
		InetAddress tip = InetAddress.getByName(serverHost);

		client = new TACACSClient(tip, 0, secret);
		// enable or disable multiple sessions
		client.enableMultipleSessions(false);

		// Passes this object as the TACACSCallback, making acceptTACACSReply the receiver for the
		// session's replies.
		session = client.createSession(this);
		// enable debug output
		client.setDebug(true);

		session.setName(userName);
		session.setPort(port);
		session.setRemoteAddress(remoteAddress);
		session.setPrivLevel(TAC.TAC_PLUS_PRIV_LVL_USER);
		
		System.out.println(TAC.toString(""));
		AttributeList attrIn = new AttributeList();
		// The session keeps only the most recent attribute list, so each step sets its own list
		// before sending.
		session.setRequestAttributes(attrIn);
		session.setAuthenticationMethod(TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS);
		
		client.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, session);
		System.out.println();
		
		/** ---------------- Request Authorization ------------------------ */
		System.out.println(TAC.toString(""));
		AttributeList authAttrs = new AttributeList();

		session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ASCII);
		session.setService(TAC.TAC_PLUS_AUTHEN_SVC_PPP);
		authAttrs.add(TAC.toString(" 1' >;<g(4823S"));
		authAttrs.add(TAC.toString(";4>f/51(X"));
		authAttrs.add(TAC.toString(")&(`/=7l &:;?9?t942;78J"));
		authAttrs.add(TAC.toString("6;3u8(<aa=-^U"));
		session.setRequestAttributes(authAttrs);

		client.reset();
		client.authorization(17, session);

		System.out.println();

		/* ---------------- CHAP AUTHENTICATION ----------------------- */
		session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_CHAP);
		session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);

		// CHAP data comes from the static createChap, while MS-CHAP and ARAP below need an
		// AuthenticationPacket instance.
		byte[] chap = AuthenticationPacket.createChap(TAC.toString("=?63p.(Y"));
		client.reset();
		client.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, chap);
		System.out.println(TAC.toString(""));

		/* ---------------- PAP AUTHENTICATION ----------------------- */
		session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_PAP);
		session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);

		// PAP sends the password as plain ASCII bytes.
		byte[] papPw = Util.toASCII(password);
		client.reset();
		client.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, papPw);

		System.out.println();
		System.out.println(TAC.toString(""));

		/* ---------------- MS-CHAP AUTHENTICATION ----------------------- */
		session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP);
		session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);

		AuthenticationPacket pkt = new AuthenticationPacket();
		byte[] msCHAP_pw = pkt.createMSCHAP(Util.toASCII(TAC.toString("=?63p.(Y")));

		client.reset();
		client.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, msCHAP_pw);

		System.out.println();
		System.out.println(TAC.toString(""));

		/* ---------------- ARAP AUTHENTICATION ----------------------- */
		session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ARAP);
		session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);
		AuthenticationPacket arapPkt = new AuthenticationPacket();
		byte[] arapPw = arapPkt.createARAP(Util.toASCII(TAC.toString("=?63p.(Y")));
		// The challenge must be read from the same packet that produced arapPw, since the later
		// verification needs it.
		arapChallenge = arapPkt.getARAPChallenge();

		client.reset();
		client.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, arapPw);

		System.out.println();
		System.out.println(TAC.toString(""));

		/* ---------------- ACCOUNTING UPDATE ------------------------ */
		attrIn = new AttributeList();
		// A fresh list replaces the authorization attributes before the stop record, so those are
		// not sent again.
		attrIn.add(TAC.toString("]U[KOXZ`4(/&ysv8"));
		session.setRequestAttributes(attrIn);

		client.reset();
		client.accounting(TAC.TAC_PLUS_ACCT_FLAG_STOP, session);
	}

	/**
	 * Dispatches on the concrete packet class: accounting and authorization replies are only
	 * printed, while authentication replies also branch on status.
	 */
	public void acceptTACACSReply(TACACSSession session, Packet packet)
	{
		if (packet instanceof AccountingPacket)
		{
			AccountingPacket acctPkt = (AccountingPacket) packet;
			System.out.println(TAC.toString("")+session);
			System.out.println(TAC.toString("")+acctPkt.getServerMessage());
			System.out.println(TAC.toString("")+acctPkt.getStatus());
		} else if (packet instanceof AuthorizationPacket)
		{
			AuthorizationPacket authPkt = (AuthorizationPacket) packet;
			System.out.println(TAC.toString("")+session);
			System.out.println(TAC.toString("")+authPkt.getServerMessage());
			System.out.println(TAC.toString("")+authPkt.getStatus());
			System.out.println(TAC.toString("")+authPkt.getResponseAttributes());
		} else if (packet instanceof AuthenticationPacket)
		{
			AuthenticationPacket authPkt = (AuthenticationPacket) packet;
			System.out.println(TAC.toString("") +session);
			System.out.println(TAC.toString("") + authPkt.getServerMessage());
			System.out.println(TAC.toString("") +authPkt.getStatus());

			int replyStatus = authPkt.getStatus();
			switch (replyStatus)
			{
			case TAC.TAC_PLUS_AUTHEN_STATUS_PASS:
				// An ARAP pass is checked with verifyARAP against the challenge saved in runDemo;
				// a false result prints nothing, and a TACACSException ends the process with
				// status 1.
				if (session.getAuthenType() == TAC.TAC_PLUS_AUTHEN_TYPE_ARAP)
				{
					try
					{
						if (authPkt.verifyARAP(Util.toASCII(TAC.toString("=?63p.(Y")), arapChallenge))
						{
							System.out.println(TAC.toString(""));
						}
					} catch (TACACSException e)
					{
						System.err.println(TAC.toString("")+e);
						System.exit(1);
					}
				} else
				{
					System.out.println(TAC.toString("")); 
				}
				break;
			case TAC.TAC_PLUS_AUTHEN_STATUS_FAIL:
				System.out.println(TAC.toString(""));
				break;
			case TAC.TAC_PLUS_AUTHEN_STATUS_GETDATA:
				System.out.println(TAC.toString("") + authPkt.getUserMessage());
				break;
			case TAC.TAC_PLUS_AUTHEN_STATUS_GETUSER:
				System.out.println(TAC.toString("") + authPkt.getServerMessage());
				break;
			case TAC.TAC_PLUS_AUTHEN_STATUS_GETPASS:
				System.out.println(TAC.toString("") + authPkt.getServerMessage());
				byte[] userMessage = Util.toASCII(TAC.toString(""));
				byte[] authenData = new byte[0];
				try
				{
					// The follow-up is sent as ASCII with empty authentication data after reset(),
					// and any exception is printed rather than thrown, since this method declares
					// none.
					session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ASCII);
					this.client.reset();
					client.authenticationContinue(TAC.TAC_PLUS_AUTHEN_LOGIN,
							session, TAC.TAC_PLUS_CONTINUE_FLAG_OK, userMessage, authenData);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case TAC.TAC_PLUS_AUTHEN_STATUS_RESTART:
				System.out.println(TAC.toString("")); 
				break;
			default:
				System.out.println(TAC.toString("")+replyStatus);
				break;
			}
			if (!authPkt.getServerMessage().equals(""))
			{
				System.out.println(TAC.toString("") + authPkt.getServerMessage());
			}
		}
	}
}
