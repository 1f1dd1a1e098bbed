package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

/**
 * <p>Represents TACACS+ accounting packet.</p>
 */
public final class AccountingPacket extends Packet {
    private int status;
    private String serverMessage;
    private byte[] data;

    /**
     * Creates an AccountingPacket.
     * @param session an object contains the defined data for this session.
     * @param requestData an array of bytes to be sent in the actual transaction
     */
    protected AccountingPacket( TACACSSession session,
            byte[] requestData ) throws TACACSException {
        super( session, requestData );
        session.nextSequence();
        buildRequest();    // Build the request to send
    }

    /**
     * <p>Creates the packet sent to the server from the session's data and
     * request attributes.</p>
     */
    protected void buildRequest() throws TACACSException {
        AttributeList list = session.getRequestAttributes();
        if( list == null ) list = new AttributeList();

        byte alen[] = list.encodeLengths();
        byte abuf[] = list.encodeBody();
        int  ulen   = session.getName().length;
        int  plen   = session.getPortBytes().length;
        int  rlen   = session.getRemoteAddressBytes().length;

        setVersion( 0 );

        byte body[] = new byte[ 8 + ulen + plen + rlen + alen.length + abuf.length ];

        int off = 0;

        body[ off++ ] = (byte)session.getState();
        body[ off++ ] = (byte)session.getAuthenticationMethod();
        body[ off++ ] = (byte)session.getPrivLevel();
        body[ off++ ] = (byte)session.getAuthenticationType();
        body[ off++ ] = (byte)session.getService();

        body[ off++ ] = (byte)ulen;
        body[ off++ ] = (byte)plen;
        body[ off++ ] = (byte)rlen;

        System.arraycopy( alen, 0, body, off, alen.length );    // List of arg lengths
        off += alen.length;
        System.arraycopy( session.getName(), 0, body, off, ulen );    // username
        off += ulen;
        System.arraycopy( session.getPortBytes(), 0, body, off, plen ); // port
        off += plen;
        System.arraycopy( session.getRemoteAddressBytes(), 0, body, off, rlen ); // remote ip
        off += rlen;

        System.arraycopy( abuf, 0, body, off, abuf.length );    // Arg data

        // Encrypt DATA lump
        byte[] encBody = encryptBody( body, session.getSessionId(), rawData, session.getSequence(), versionByte );

        byte hdr[] = buildHeader( TAC.TAC_PLUS_ACCT, body.length );
        byte buf[] = new byte[ body.length + hdr.length ];

        // Send header
        System.arraycopy( hdr, 0, buf, 0, hdr.length );

        // Send data
        System.arraycopy( encBody, 0, buf, hdr.length, encBody.length );

        setHeaders( hdr, body );    // Holds a copy of the headers
        setSendBuffer( buf );    // Send headers and encrypted data

        // Set this packet into request mode
        setMode( 1 );
    }

    /**
     * Parses the response buffer after it has been downloaded from the server.
     * This method is called internally by the TACACS+ library, and should not
     * be called manually.
     *
     * @exception TACACSException if the reply lengths exceed the reply data.
     */
    protected void parseResponse() throws TACACSException {
        ByteIterator ri = new ByteIterator( replyData, false );

        int srvMessageLen = ri.readUnsignedShort();
        int dataLen = ri.readUnsignedShort();

        if( (srvMessageLen + dataLen) > replyData.length - 5) {
            status = 0;
            complete = true;
            serverMessage = "";
            data = new byte[0];

            setMode( 2 );

            throw new TACACSException( TAC.toString("") );
        }

        status = ri.readUnsignedByte();

        byte[] b = new byte[ srvMessageLen ];

        ri.read( b );

        serverMessage = Util.toASCII( b );

        data = new byte[ dataLen ];

        ri.read( data );

        setMode( 2 );
    }

    /**
     * This method reads the server message field from the reply packet.
     * It returns null until a response has been parsed.
     *
     * @return A <code>String</code> containing the Server Message field
     *         from this reply packet.
     * Values encoded herein do not necessarily match printable characters.
     */
    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * This field reads the data field from the reply packet. It returns null
     * until a response has been parsed.
     *
     * @return A <code>byte[]</code> containing the data field from this reply
     *         packet.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * This field reads the status field from the reply packet.
     *
     * @return An <code>int</code> representing the status field of the reply packet.
     */
    public int getStatus() {
        return status;
    }
    /**
     * Returns a string description of this object in either request
     * or response mode.
     *
     * @return A <code>String</code> containing the description of this object.
     *
     */
    protected String describe() {
        StringBuffer sb = new StringBuffer();
        AttributeList list;
        ByteIterator ri;
        int len;
        int ulen, plen, rlen;
        int mode = getMode();

        switch( mode ) {
        case 1:
            ri = new ByteIterator( replyData, false );

            // ---------------------------------------------------------------------
            // Display the fixed fields in the order buildRequest writes them
            // ---------------------------------------------------------------------
            int state = ri.readUnsignedByte();
            sb.append( TAC.toString("") ).append( state ).append( ' ' );
            switch( state ) {
            case TAC.TAC_PLUS_ACCT_FLAG_START:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_ACCT_FLAG_STOP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_ACCT_FLAG_WATCHDOG:
                sb.append( TAC.toString("") );
                break;
            default:
                sb.append( TAC.toString("") );
            }

            int method = ri.readUnsignedByte();
            sb.append( TAC.toString("") ).append( method ).append( ' ' );
            switch( method ) {
            case TAC.TAC_PLUS_AUTHEN_METH_NOT_SET:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_NONE:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB5:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_LINE:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_ENABLE:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_LOCAL:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_GUEST:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_RADIUS:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB4:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_RCMD:
                sb.append( TAC.toString("") );
                break;
            default:
                sb.append( TAC.toString("") );
            }

            int privLevel = ri.readUnsignedByte();
            sb.append( TAC.toString("") ).append( privLevel );

            int authenticationType = ri.readUnsignedByte();
            sb.append( TAC.toString("") ).append( authenticationType ).append( ' ' );
            switch( authenticationType ) {
            case TAC.TAC_PLUS_AUTHEN_TYPE_ASCII:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
                sb.append( TAC.toString("") );
                break;
            default:
                sb.append( TAC.toString("") );
            }

            int service = ri.readUnsignedByte();
            sb.append( TAC.toString("") );
            switch( service ) {
            case TAC.TAC_PLUS_AUTHEN_SVC_NONE:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_LOGIN:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ENABLE:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PPP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ARAP:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PT:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_RCMD:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_X25:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_NASI:
                sb.append( TAC.toString("") );
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_FWPROXY:
                sb.append( TAC.toString("") );
                break;
            default:
                sb.append( TAC.toString("") );
            }
            sb.append( '\n' );

            ulen = ri.readUnsignedByte();
            plen = ri.readUnsignedByte();
            rlen = ri.readUnsignedByte();

            // Offset of the argument count, then skip the argument length list
            int offs = ri.current();

            len  = ri.readUnsignedByte();

            ri.move( len );

            byte[] b;

            // ---------------------------------------------------------------------
            // Show the user name, if any
            // ---------------------------------------------------------------------
            b = new byte[ ulen ];
            ri.read( b );
            sb.append( TAC.toString("") ).append(
                    b.length == 0 ? TAC.toString("") : Util.toASCII( b ) );

            // ---------------------------------------------------------------------
            // Show the port, if any
            // ---------------------------------------------------------------------
            b = new byte[ plen ];
            ri.read( b );
            sb.append( TAC.toString("") ).append(
                    b.length == 0 ? TAC.toString("") : Util.toASCII( b ) );

            // ---------------------------------------------------------------------
            // Show the remote address, if any
            // ---------------------------------------------------------------------
            b = new byte[ rlen ];
            ri.read( b );
            sb.append( TAC.toString("") ).append(
                    b.length == 0 ? TAC.toString("") : Util.toASCII( b ) );
            sb.append( "\n" ).append( TAC.toString("") );
            try {
                list = new AttributeList();

                list.extractAVPairs( replyData, offs, ri.current() );

                sb.append( formatAttributes( list,
                        TAC.toString("") ) );
            } catch( TACACSException e ) {
                sb.append( TAC.toString("") ).append(
                        e.getMessage() );
            }
            sb.append( "\n" );
            break;
        case 2:
            if( isComplete() ) {
                sb.append( TAC.toString("") );
                return sb.toString();
            }

            String msg = getServerMessage();

            sb.append( TAC.toString("") );

            if( msg.length() > 0 ) {
                final byte[] data = Util.toASCII( msg );

                if( Util.isPrintableASCII( data, 0, data.length ) ) {
                    sb.append( "" ).append( msg ).append(
                            "" );
                } else
                    sb.append( TAC.toString("") ).append(
                            Util.toHexString( data ) );
            } else
                sb.append( TAC.toString("") );
            sb.append( "\n" );

            byte[] data = getData();

            sb.append( TAC.toString("") );
            if( data.length == 0 )
                sb.append( TAC.toString("") );
            else if( Util.isPrintableASCII( data, 0, data.length ) )
                sb.append( "" ).append( Util.toASCII( data ) ).append(
                        "" );
            else
                sb.append( TAC.toString("") ).append(
                        Util.toHexString( data ) );
            sb.append( "\n" );
            break;
        default:
            return TAC.toString("") + mode;
        }
        return sb.toString();
    }
}
