package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.MD5Digest;
import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import java.security.MessageDigest;

/**
 * AuthenticationPacket represents both the AUTHEN/START and AUTHEN_CONTINUE packet of 
 * TACACS. AUTHEN_START packets are used to initiate an authentication session with a
 * TACAS+ server, with AUTHEN_CONTINUE packets used in subsequent calls to the server.
 * <p>
 * The overall structure of a TACACS+ login exchange is as follows:
 * <ol>
 * <li> Client sends AUTHEN/START packet to server
 * <li> Server sends AUTHEN/REPLY packet to client to inform whether
 * login has succeeded, failed, or is still in progress.
 * <li> If, in step 2, the reply has indicated that the login is in progress,
 * client then sends AUTHEN/CONTINUE packet, which causes control to return
 * to step 2.
 * </ol>
 */
public final class AuthenticationPacket extends Packet {

    /** AuthenticationPacket header */
    private PacketHeader packetHeader;

    /** Message data sent from the TACACS+ server */
    private String  serverMessage;

    /** Message data sent from the TACACS+ client */
    private byte[] userMessage;

    /** Data sent between TACACS+ client and server. */
    private byte[] data;

    /** TACACS+ reply session status. */
    private int     status;

    /** TACACS+ reply session flags. */
    private int     replyFlags;

    private byte       ident;
    private byte[]  arapChallenge;


    public static final int CHALLENGE_LENGTH   = 16;
    public static final int RESERVED_LENGTH    = 8;
    public static final int NTRESPONSE_LENGTH  = 24;
    public static final int FLAGS_LENGTH       = 1;
    public static final int RESPONSE_LENGTH    = 49;
    
    
    /**
     * Empty Constructor required for subclassing.  Users should not call 
     * this constructor directly.
     */
    public AuthenticationPacket() {
        // for subclass
    }
    
    
    /**
     * Connect AuthenticationPacket to TACAACSSession and data read from the server.
     */
    protected AuthenticationPacket(TACACSSession session, byte[] data) 
        throws TACACSException {

        // use superclass to setup general packet information
        super(session, data);
        // get next sequence for this session to ensure client and server
        // remain synchronized
        session.nextSequence();
    }



    /**
     * Returns the status as a human-readable String.
     */
    public String getStatusName(int status) {
        switch (status) {

            case TAC.TAC_PLUS_AUTHEN_STATUS_PASS:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_FAIL:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETDATA:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETUSER:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETPASS:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_RESTART:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_ERROR:  return TAC.toString("");
            case TAC.TAC_PLUS_AUTHEN_STATUS_FOLLOW: return TAC.toString("");

            default: return TAC.toString("") + status;
        }
    }


    /**
     * Encodes the body as a continue packet when retry is set, else as a start packet.
     */
    protected void encodeBody(boolean retry) throws TACACSException {
        super.setSendBuffer(retry ? encodeContinue() : encodeStart());
    }


    /**
     * Encode the AUTHEN_START body into a byte array.
     */
    protected byte[] encodeStart() throws TACACSException {

        byte[] entireNAS = null;

        // encode username, port, and remote address into arrays
        byte[] username       = super.session.getName();
        byte[] portName       = session.getPortBytes();
        byte[] remoteAddress  = session.getRemoteAddressBytes();

        int usernameLength    = username.length;
        int portNameLength    = portName.length;
        int remoteAddrLength  = remoteAddress.length;

        // set version by authentication type
        switch (super.session.getAuthenType())  {

        case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
            setVersion(1);
        break;

        default:
            setVersion(0);
        }

        if ( data == null ) {
            data = new byte[0];
        }

        int userdataLength = data.length;
        entireNAS = new byte[ 
                                              1                 // action
                                            + 1                 // privilegeLevel
                                            + 1                 // authenticationType
                                            + 1                 // authenticationService
                                            + 1                 // usernameLength
                                            + 1                 // portNameLength
                                            + 1                 // remoteAddrLength
                                            + 1                 // userdataLength
                                            + usernameLength    // username
                                            + portNameLength    // portName
                                            + remoteAddrLength  // remoteAddress
                                            + userdataLength    // data
                            ];
        int len = entireNAS.length;

        // create byte NAS body
        int i = 0;
        entireNAS[i++] = (byte)super.session.getState();
        entireNAS[i++] = (byte)super.session.getPrivLevel();
        entireNAS[i++] = (byte)super.session.getAuthenticationType();
        entireNAS[i++] = (byte)super.session.getService();
        entireNAS[i++] = (byte)usernameLength;
        entireNAS[i++] = (byte)portNameLength;
        entireNAS[i++] = (byte)remoteAddrLength;
        entireNAS[i++] = (byte)userdataLength;

        System.arraycopy(username,      0, entireNAS, i, usernameLength);

        i += usernameLength;
        System.arraycopy(session.getPortBytes(),  0, entireNAS, i, portNameLength);

        i += portNameLength;
        System.arraycopy(session.getRemoteAddressBytes(), 0, entireNAS, i, remoteAddrLength);

        i += remoteAddrLength;
        System.arraycopy(data, 0, entireNAS, i, userdataLength);

        // encrypt packet body and build its header
        byte[] encryptedData = encryptBody(entireNAS, super.session.getSessionId(), super.rawData, super.session.getSequence(), super.versionByte);
        byte[] header = buildHeader(TAC.TAC_PLUS_AUTHEN, len);

        // appends body to header
        byte data[] = new byte[ header.length + len ];

        System.arraycopy(header,        0, data, 0, header.length);
        System.arraycopy(encryptedData, 0, data, header.length, encryptedData.length);

        super.setHeaders(header, entireNAS);
        // start mode
        mode = 1;
        return data;
    }


    /**
     * Encode the AUTHEN_CONTINUE body into a byte array.
     */
    protected byte[] encodeContinue() throws TACACSException {

        // encode client response. has a length of 0 if response data is not set
        if ( this.userMessage == null ) {
            this.userMessage = new byte[0];
        }

        int userMsgLen = this.userMessage.length;

        // password data
        if ( this.data == null ) {
            this.data = new byte[0];
        }

        int userdataLen = this.data.length;

        // set version by authentication type
        switch (super.session.getAuthenType())  {

        case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
        case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
            setVersion(1);
        break;

        default:
            setVersion(0);
        }

        byte entireNAS[] = new byte[ 2                  // userMsgLen
                                                  + 2                  // userDataLen
                                                  + 1                  // flags
                                                  + userMsgLen
                                                  + userdataLen
                                                  ];
        int i      = 0;
        int arrlen = entireNAS.length;

        entireNAS[i++] = (byte)(userMsgLen >>> 8);
        entireNAS[i++] = (byte)(userMsgLen & 0xff);
        entireNAS[i++] = (byte)(userdataLen >>> 8);
        entireNAS[i++] = (byte)(userdataLen & 0xff);
        entireNAS[i++] = (byte)super.session.getState();

        System.arraycopy(this.userMessage, 0, entireNAS, i, userMsgLen);
        System.arraycopy(data, 0, entireNAS, i + userMsgLen, userdataLen);

        // encryptBody leaves the body in clear when the session's unencrypted flag (bit 0) is set
        byte[] encryptedData = encryptBody(entireNAS, super.session.getSessionId(), super.rawData, super.session.getSequence(), super.versionByte);

        byte[] header = buildHeader(TAC.TAC_PLUS_AUTHEN, arrlen);

        // appends body to header
        byte data[] = new byte[ header.length + arrlen ];

        System.arraycopy(header,   0, data, 0, header.length);
        System.arraycopy(encryptedData, 0, data, header.length, encryptedData.length);

        super.setHeaders(header, entireNAS);
        // continue mode
        mode = 3;
        return data;
    }


    /**
     * Parse the byte array and extract status necessary.
     */
    protected void parseReply() throws TACACSException {

        packetHeader = new PacketHeader(super.header);

        // for parsing buffers
        ByteIterator bbuf = new ByteIterator(super.replyData, false);

        status  = bbuf.readUnsignedByte();
        replyFlags = bbuf.readUnsignedByte();

        int serverMsgLen = bbuf.readUnsignedShort();
        int dataLen      = bbuf.readUnsignedShort();

        // validate that the lengths are *within* our data, after the six fixed bytes
        if ( (serverMsgLen + dataLen) > super.replyData.length - 6 ) {

            super.complete = true;

            serverMessage = "";
            data  = new byte[0];
            setMode(2);
            throw new TACACSException(TAC.toString(""));
        }

        byte[] msg = new byte[serverMsgLen];
        bbuf.read(msg);
        serverMessage = Util.toASCII(msg);
            
        data = new byte[dataLen];
        bbuf.read(data);
        // reply mode
        mode = 2;
    }


    /**
     * Returns message received from server.
     * This field may be returned by the TACACS+ server, and if present
     * should be displayed to the user.
     */
    public String getServerMessage() {
        return this.serverMessage;
    }


    /**
     * Returns message data set by the client.
     */
    public String getUserMessage() {
        return Util.toASCII(this.userMessage);
    }


    /**
     * Returns data received from the server.
     */
    public byte[] getData() {
        return this.data;
    }


    /**
     * Returns status code from tacacs server.
     */
    public int getStatus() {
        return this.status;
    }


    /**
     * Returns the header of the packet.  
     */
    public PacketHeader getPacketHeader() {
        return this.packetHeader;
    }


    /**
     * Sets the user message to be sent to the server.
     */
    public void setUserMessage(byte[] msg) {
        this.userMessage = msg;
    }


    /**
     * Sets the data to be sent to the authentication server.
     * This field can normally be used to transfer data between 
     * the TACACS+ client and TACACS+ server.
     */
    public void setData(byte[] data) {
        this.data = data;
    }


    /**
     * Returns flags sent from the TACACS+ server.
     */
    public int getFlags() {
        return this.replyFlags;
    }


    /**
     *  Creates CHAP response data for AuthenticationPacket.
     *  The response is the MD5 digest of ident, password and a 20-byte random challenge.
     *
     * @param password password to be used to create chap response.
     *
     * @return The ident followed by the CHAP challenge and the response.
     */
    public static byte[] createChap(String password) {

        new Rand();

        // random challenge
        byte[] challenge = new byte[20];
        Rand.nextBytes(challenge);

        // random ident
        byte[] ident = new byte[1];
        Rand.nextBytes(ident);

        // squeeze out MD5 response
        MessageDigest md5 = MD5Digest.get();
        md5.update(ident);
        md5.update(Util.toASCII(password));
        md5.update(challenge);

        byte[] digest = md5.digest(); 

        // ident + challenge + response
        byte[] ret = new byte[ 37 ];
        int idx    = 0;

        // append ident field
        ret[ idx++ ] = ident[0];

        // append challenge field
        System.arraycopy(challenge, 0, ret, idx, 20);

        // append response field
        idx += 20;
        System.arraycopy(digest, 0, ret, idx, MD5Digest.DIGEST_LENGTH);

        return ret;
    }


    /**
     *  Creates the challenge and response data to be used with MS-CHAP packets.
     *  The data is the ident, the challenge, the LM response, the NT response
     *  and a flags byte.
     *
     *  @param  password      the password
     *
     *  @return Returns the challenge followed by the calculated challenge response
     */
    public byte[] createMSCHAP(byte[] password) throws TACACSException {

        MSChap  mschap = new MSChap();

        byte[]  challenge  = MSChap.createChallenge();

        this.ident = mschap.getIdent( this.ident );

        byte[]  response   = new byte[ RESPONSE_LENGTH ];

        byte[]  LmResponse  = mschap.LmChallengeResponse( challenge, password );
        System.arraycopy( LmResponse, 0, response, 0,                   LmResponse.length );

        byte[]  NtResponse  = mschap.NtChallengeResponse( challenge, password, false );
        System.arraycopy( NtResponse, 0, response, 24,                  NtResponse.length );

        response[ response.length - 1] = 0x01;

        byte[] data = new byte[ 1 + challenge.length + response.length ];
        int idx     = 0;

        data[idx++] = this.ident;
        System.arraycopy( challenge, 0, data, idx, challenge.length );
        idx += challenge.length;

        System.arraycopy( response, 0, data, idx, response.length );

        return data;
    }


    /**
     *  Creates the ARAP response data and keeps the response challenge.
     */
    public byte[] createARAP(byte[] password) throws TACACSException {
        ARAP arap = new ARAP();
        byte[] response = arap.createResponse(password);
        arapChallenge = arap.getResponseChallenge();
        return response;
    }
    
    public byte[] getARAPChallenge() {
        return arapChallenge;
    }
    
    public boolean verifyARAP(byte[] challenge, byte[] response) throws TACACSException {
        ARAP arap = new ARAP();
        return arap.verify(challenge, response, getData());
    }


    /**
     * Returns a string description of the body.
     */
    protected String describeBody() {

        StringBuffer desc = new StringBuffer();

        if ( mode == 1 ) {
            // class used to iterate over bytes
            ByteIterator bbuf = new ByteIterator(super.replyData, false);

            int action        = bbuf.readUnsignedByte();
            desc.append(TAC.toString("")).append(action).append(' ');

            switch (action) {
                case TAC.TAC_PLUS_AUTHEN_LOGIN: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_CHPASS: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SENDAUTH: desc.append(TAC.toString("")); break;
                default: desc.append(TAC.toString("") + action);
            }

            int privLevel     = bbuf.readUnsignedByte();
            desc.append(TAC.toString("")).append(privLevel);

            int authenType    = bbuf.readUnsignedByte();
            desc.append(TAC.toString("")).append(authenType).append(' ');

            switch (authenType) {
                case TAC.TAC_PLUS_AUTHEN_TYPE_ASCII:  desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:  desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:  desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:  desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:  desc.append(TAC.toString("")); break;
                default: desc.append(TAC.toString(""));
            }

            int service       = bbuf.readUnsignedByte();
            desc.append(TAC.toString(""));

            switch (service) {
                case TAC.TAC_PLUS_AUTHEN_SVC_NONE: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_LOGIN: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_ENABLE: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_PPP: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_ARAP: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_PT: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_RCMD: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_X25: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_NASI: desc.append(TAC.toString("")); break;
                case TAC.TAC_PLUS_AUTHEN_SVC_FWPROXY: desc.append(TAC.toString("")); break;
                default:
                    desc.append(TAC.toString(""));
            }
            desc.append('\n');

            int usernameLength    = bbuf.readUnsignedByte();
            int portNameLength    = bbuf.readUnsignedByte();
            int remoteAddrLength  = bbuf.readUnsignedByte();
            int userdataLength    = bbuf.readUnsignedByte();

            byte[] username      = new byte[usernameLength];
            bbuf.read(username);
            desc.append(TAC.toString("")); 
            desc.append(username.length == 0 ? TAC.toString("") : Util.toASCII(username));

            byte[] portName      = new byte[portNameLength];
            bbuf.read(portName);
            desc.append(TAC.toString(""));
            desc.append(portName.length == 0 ? TAC.toString("") : Util.toASCII(portName));

            byte[] remoteAddress = new byte[remoteAddrLength];
            bbuf.read(remoteAddress);
            desc.append(TAC.toString(""));
            desc.append(remoteAddress.length == 0 ? TAC.toString("") : Util.toASCII(remoteAddress));

            byte[] userdata      = new byte[userdataLength];
            bbuf.read(userdata);

            // append length of data
            desc.append(TAC.toString(""))
                .append(userdataLength)
                .append(TAC.toString(""));

            // no data
            if ( userdata.length == 0 ) {
                desc.append(TAC.toString(""));
            }
            // nice user-readable string
            else if ( Util.isPrintableASCII(userdata, 0, userdata.length) ) {
                desc.append("")
                    .append(Util.toASCII(userdata))
                    .append("");
            }
            // otherwise, data is some binary response value
            else {
                desc.append(TAC.toString(""))
                    .append(Util.toHexString(userdata));
            }

            desc.append("\n");
        }
        else if ( mode == 3 ) {

            ByteIterator bbuf = new ByteIterator(super.replyData, false);

            short userMsgLen  = bbuf.readShort();
            short dataLength  = bbuf.readShort();
            int flagsByte     = bbuf.readUnsignedByte();
            desc.append(TAC.toString("")).append(flagsByte).append(' ');

            if ( (flagsByte & TAC.TAC_PLUS_CONTINUE_FLAG_ABORT) != 0 ) {
                desc.append(TAC.toString(""));
            }

            byte[] userMessage = new byte[userMsgLen];
            bbuf.read(userMessage);

            desc.append(TAC.toString(""));
            desc.append(userMessage.length == 0 ? TAC.toString("") : Util.toASCII(userMessage));

            byte[] data = new byte[dataLength];
            bbuf.read(data);

            // append length of data
            desc.append(TAC.toString(""))
                .append(dataLength)
                .append(TAC.toString(""));

            // no data
            if ( data.length == 0 ) {
                desc.append(TAC.toString(""));
            }
            // nice user-readable string
            else if ( Util.isPrintableASCII(data, 0, data.length) ) {
                desc.append("")
                    .append(Util.toASCII(data))
                    .append("");
            }
            // otherwise, data is some binary response value
            else {
                desc.append(TAC.toString(""))
                    .append(Util.toHexString(data));
            }

            desc.append('\n');
        }
        else if ( mode == 2 ) {

            if ( isComplete() ) {
                desc.append(TAC.toString(""));
                return desc.toString();
            }

            int status = getStatus();
            desc.append(TAC.toString("")).append(status).append(" ").append(getStatusName(status));

            int flags = getFlags();
            desc.append(TAC.toString("")).append(flags).append('\n');

            if ( (flags & TAC.TAC_PLUS_REPLY_FLAG_NOECHO) != 0 ) {
                desc.append(TAC.toString(""));
            }

            desc.append("\n");

            String serverMessage = getServerMessage();
            desc.append(TAC.toString(""));

            if ( serverMessage.length() > 0 ) {

                byte[] p = Util.toASCII(serverMessage);

                if ( Util.isPrintableASCII(p, 0, p.length) ) {
                    desc.append("").append(serverMessage).append("");
                }
                else {
                    desc.append(TAC.toString(""))
                        .append(Util.toHexString(p));
                }

            }
            else {
                desc.append(TAC.toString(""));
            }

            desc.append("\n");

            byte[] data = getData();
            desc.append(TAC.toString(""));

            if ( data.length == 0 ) {
                desc.append(TAC.toString(""));
            }
            else if ( Util.isPrintableASCII(data, 0, data.length) ) {
                desc.append("").append(Util.toASCII(data)).append("");
            }
            else {
                desc.append(TAC.toString(""))
                    .append(Util.toHexString(data));
            }

            desc.append("\n");
        }
        // otherwise, packet is unknown and we can't properly display it...
        else {
            return TAC.toString("") + mode;
        }

        return desc.toString();
    }
}
