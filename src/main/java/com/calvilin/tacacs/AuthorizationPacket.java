/*
 * Builds a TACACS+ authorization REQUEST from a session when it is constructed, and later turns
 * the server's REPLY into a status, a server message, a data field and a list of attribute pairs.
 * The constructor advances the session's sequence and then calls buildRequest. buildRequest lays
 * out the body, encrypts it, and stores the header plus the encrypted body as the send buffer.
 * buildRequest leaves the packet in mode 1 and parseResponse switches it to mode 2. describeBody
 * reads replyData with the layout that matches the current mode.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

/**
 * <p>Represents TACACS+ authorization packet.</p>
 */
public final class AuthorizationPacket extends Packet {
    /**
     * Reply status byte. It stays 0 until parseResponse reads it, and a reply cut short after its
     * first byte keeps the status already read.
     */
    private int status;
    private String serverMessage;
    private byte[] data;
    /**
     * Created once and never replaced, so a caller of getResponseAttributes holds the same list
     * that each parse clears and refills in place.
     */
    private AttributeList responseAttributes = new AttributeList();

    /**
     * Creates an AuthorizationPacket.
     * @param session an object contains the defined data for this session.
     * @param requestData the TACACS+ key.
     */
    protected AuthorizationPacket( TACACSSession session,
            byte[] requestData ) throws TACACSException {
        super( session, requestData );
        // The sequence is advanced first because buildRequest passes session.getSequence() to
        // encryptBody; in the other order the body would be encrypted with the previous number.
        session.nextSequence();
        buildRequest();    // Build the request to send
    }

    /**
     * <p>Creates the REQUEST sent to the server from the session's data and
     * request attributes. The operation type stored in the session's state
     * goes in the authen_method field.</p>
     */
    protected void buildRequest() throws TACACSException {
        AttributeList list = session.getRequestAttributes();
        // Without request attributes an empty list is encoded, which gives an arg count of zero
        // and no arg bodies.
        if( list == null ) list = new AttributeList();

        // The arg count comes first, then one length byte per pair; AttributeListTest shows
        // encodeLengths throwing once a pair needs more than 255 bytes.
        byte alen[] = list.encodeLengths();
        byte[][] parts = { alen, session.getName(), session.getPortBytes(),
                session.getRemoteAddressBytes(), list.encodeBody() };

        setVersion( 0 );

        // Seven fixed bytes plus every part. For example, the one pair service=shell (alen {1,
        // 13}), user alice and an empty port and address give 7 + 2 + 5 + 0 + 0 + 13 = 27 bytes.
        byte body[] = new byte[ 7 + alen.length + parts[1].length + parts[2].length
                + parts[3].length + parts[4].length ];

        int off = 0;

        body[ off++ ] = (byte)session.getState();
        body[ off++ ] = (byte)session.getPrivLevel();
        body[ off++ ] = (byte)session.getAuthenticationType();
        body[ off++ ] = (byte)session.getService();
        // User, port and address lengths take one byte each, so the cast keeps only the low eight
        // bits of each length.
        body[ off++ ] = (byte)parts[1].length;
        body[ off++ ] = (byte)parts[2].length;
        body[ off++ ] = (byte)parts[3].length;

        // arg count and lengths, user, port, remote address, args
        for( int i = 0; i < parts.length; i++ ) {
            System.arraycopy( parts[ i ], 0, body, off, parts[ i ].length );
            off += parts[ i ].length;
        }

        // The key in rawData, the session id, the sequence and the version byte all feed the
        // encryption, so each must be settled before this call.
        byte[] encBody = encryptBody( body, session.getSessionId(), rawData, session.getSequence(), versionByte );

        // The header carries body.length, the length of the plain body, and the encrypted body
        // follows it in the buffer.
        byte hdr[] = buildHeader( TAC.TAC_PLUS_AUTHOR, body.length );
        byte buf[] = new byte[ body.length + hdr.length ];
        System.arraycopy( hdr, 0, buf, 0, hdr.length );
        System.arraycopy( encBody, 0, buf, hdr.length, encBody.length );

        setHeaders( hdr, body );
        setSendBuffer( buf );
        // Mode 1 marks a built request; describeBody then reads the request layout.
        setMode( 1 );
    }

    /**
     * Parses the REPLY: status, arg count, server message and data lengths,
     * arg lengths, server message, data, args.
     *
     * @exception TACACSException if the reply is shorter than its lengths.
     */
    protected void parseResponse() throws TACACSException {
        // false selects network byte order for the two-byte message and data lengths.
        ByteIterator ri = new ByteIterator( replyData, false );
        // Mode 2 is set before any read, so describeBody treats the packet as a reply even when
        // parsing fails below.
        setMode( 2 );
        try {
            // Six fixed bytes come first. For example, 01 01 00 03 00 00, the arg length 0A, then
            // abc and the ten bytes priv-lvl=7 make a 20 byte reply with status 1 and one pair.
            status = ri.readUnsignedByte();
            int[] argLengths = new int[ ri.readUnsignedByte() ];
            byte[] msg = new byte[ ri.readUnsignedShort() ];
            data = new byte[ ri.readUnsignedShort() ];
            for( int i = 0; i < argLengths.length; i++ )
                argLengths[ i ] = ri.readUnsignedByte();
            ri.read( msg );
            ri.read( data );
            serverMessage = Util.toASCII( msg );
            // Cleared so that a second parse replaces, rather than adds to, the pairs of the
            // previous reply.
            responseAttributes.clear();
            for( int i = 0; i < argLengths.length; i++ ) {
                byte[] arg = new byte[ argLengths[ i ] ];
                ri.read( arg );
                responseAttributes.add( Util.toASCII( arg ) );
            }
        } catch( ArrayIndexOutOfBoundsException e ) {
            // Before throwing, the packet is marked complete and the message and data are set
            // empty, so the getters return neither null nor the previous reply's values.
            complete = true;
            serverMessage = "";
            data = new byte[0];
            throw new TACACSException( TAC.toString("#7#8,v#76z(42,+Q") );
        }
    }

    /**
     * @return the server message of the reply, null until a reply is parsed.
     */
    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * @return the data field of the reply, null until a reply is parsed.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the status field of the reply.
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the attribute/value pairs of the reply.
     */
    public AttributeList getResponseAttributes() {
        return responseAttributes;
    }

    /**
     * Returns a string description of this packet in either request
     * or response mode.
     */
    protected String describeBody() {
        StringBuffer sb = new StringBuffer();
        ByteIterator ri = new ByteIterator( replyData, false );
        AttributeList list = new AttributeList();

        switch( getMode() ) {
        case 1:
            // Request layout: the four one-byte fields printed first sit at the same positions
            // buildRequest wrote state, privilege level, authentication type and service.
            sb.append( TAC.toString("7>(51;]Z") ).append( ri.readUnsignedByte() );
            sb.append( TAC.toString("w(+3-\0031(3]W") ).append( ri.readUnsignedByte() );
            sb.append( TAC.toString("^\036uujfjZr~xl7~") ).append( ri.readUnsignedByte() );
            sb.append( TAC.toString("x*?)*4=:]X") ).append( ri.readUnsignedByte() ).append( '\n' );
            byte[] user = new byte[ ri.readUnsignedByte() ];
            byte[] port = new byte[ ri.readUnsignedByte() ];
            byte[] rem = new byte[ ri.readUnsignedByte() ];
            // offs keeps the position of the arg count byte; move then skips one byte per arg
            // length, so the reads below land on the user field.
            int offs = ri.current();
            ri.move( ri.readUnsignedByte() );
            ri.read( user );
            ri.read( port );
            ri.read( rem );
            sb.append( TAC.toString("./8,b[") ).append( Util.toASCII( user ) );
            sb.append( TAC.toString("{,2,+][") ).append( Util.toASCII( port ) );
            sb.append( TAC.toString("^\015el]b`at:~") ).append( Util.toASCII( rem ) ).append( '\n' );
            try {
                // Count and lengths are read from offs and values from just after the remote
                // address, the same offsets AttributeListTest passes for a lengths-then-body
                // array; a parse error becomes part of the description instead of ending it.
                list.extractAVPairs( replyData, offs, ri.current() );
            } catch( TACACSException e ) {
                sb.append( e.getMessage() ).append( '\n' );
            }
            break;
        case 2:
            // When isComplete() is true, the result is only the error text that parseResponse
            // throws for a short reply.
            if( isComplete() ) {
                return TAC.toString("#7#8,v#76z(42,+Q") + "\n";
            }
            sb.append( TAC.toString(")/=)+,]Z") ).append( status ).append( '\n' );
            sb.append( TAC.toString("J_IJXL`-2%~9") ).append( serverMessage ).append( '\n' );
            // Data is printed as text only when every byte is printable ASCII, and as hex
            // otherwise.
            sb.append( TAC.toString("?=)?b[") ).append( Util.isPrintableASCII( data, 0, data.length )
                    ? Util.toASCII( data ) : Util.toHexString( data ) ).append( '\n' );
            list = responseAttributes;
            break;
        default:
            return TAC.toString("7488~Z") + getMode();
        }
        sb.append( TAC.toString("7#,+39));,ZV") ).append( '\n' );
        sb.append( formatAttributes( list, "  " ) );
        return sb.toString();
    }
}
