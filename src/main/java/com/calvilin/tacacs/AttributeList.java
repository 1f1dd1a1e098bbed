package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>Holds the attribute/value pairs (AVPair objects) of a TACACS+ request
 * or reply.  Attributes may be accessed by name.</p>
 */
public class AttributeList {
    private ArrayList pairs = new ArrayList();
    private HashSet names = new HashSet();

    /**
     * Creates a new <code>AttributeList</code> instance.
     */
    public AttributeList() {
    }

    /**
     * Adds an attribute/value pair given as a string.
     *
     * @param argAVPair A <code>String</code> in the form of an attribute/value
     *        pair, such as <code>key=value</code> or <code>key*value</code>.
     *        The {@link com.calvilin.tacacs.AVPair AVPair}
     *        class is used to interpret this value into a proper
     *        AVPair.
     *
     * @exception TACACSException If the attribute/value pair failed it's
     *      syntax checking.
     *
     * @see AVPair
     */
    public void add( String argAVPair ) throws TACACSException {
        add( new AVPair( argAVPair ) );
    }

    /**
     * Adds an initiated AVPair to the attribute list.
     *
     * @param pair A <code>AVPair</code> object.
     */
    public void add( AVPair pair ) {
        pairs.add( pair );
        names.add( pair.getName() );
    }

    /**
     * Appends the specified pair to the list.  Note that if this list already
     * contains a pair with a matching name, it is still added.
     *
     * @param argName A <code>String</code> containing the value of the name
     *        field.
     * @param argSeparator A <code>String</code> containing the separator
     *        field.
     * @param argValue A <code>String</code> containing the value
     *        field.
     *
     * @exception TACACSException Declared by this method's signature.
     */
    public void add( String argName, String argSeparator, String argValue )
    throws TACACSException {
        add( new AVPair( argName, argSeparator, argValue ) );
    }

    /**
     * This method formats a list of the lengths of each attribute value.  The
     * first value in the list is always the count of the number of attributes,
     * the remainder is the lengths of each individual attribute.
     *
     * @return A <code>byte[]</code> containing the attribute count followed
     *      by the length of each attribute.
     *
     */
    protected byte[] encodeLengths() throws TACACSException  {
        int[] argLengths = new int[ pairs.size() ];

        // Allocate a byte field to hold the count and the length list
        byte[] buf = new byte[ argLengths.length + 1 ];
        int idx = 0;

        // The first value is the argument count
        buf[ idx++ ] = (byte)argLengths.length;

        for( Iterator i = pairs.iterator(); i.hasNext(); idx++ ) {
            AVPair pair = (AVPair)i.next();
            byte[] bytes = Util.toASCII( pair.getAVPair() );

            buf[ idx ] = (byte)bytes.length;

            if( bytes.length > 255 ) {
                throw new TACACSException( TAC.toString("") + bytes.length + TAC.toString("") );
            }
        }
        return buf;
    }

    /**
     * This method is used to concatenate all attribute/value pairs into a byte
     * array.  The data types are always ASCII encoded strings.
     *
     * @return A <code>byte[]</code> formed by concatenating all of the
     *      attribute/value pairs.
     *
     */
    protected byte[] encodeBody() throws TACACSException {
        // Length of all strings
        int length = 0;

        // Number of attributes
        int pairCount = pairs.size();

        // Byte array of encoded string
        byte[][] argBuf = new byte[ pairCount ][];

        int idx = 0;
        for( Iterator i = pairs.iterator(); i.hasNext(); idx++ ) {
            AVPair pair = (AVPair)i.next();
            argBuf[ idx ] = Util.toASCII( pair.getAVPair() );

            int len = argBuf[ idx ].length;

            if( len > 255 ) {
                throw new TACACSException( TAC.toString("") + len + TAC.toString("") );
            }
            length += len;
        }

        byte buf[] = new byte[ length ];

        // Reset idx pointer
        idx = 0;

        // Acutally write the buffer
        for( int i = 0; i < pairCount; i++ ) {
            System.arraycopy( argBuf[ i ], 0, buf, idx, argBuf[ i ].length );
            idx += argBuf[ i ].length;
        }

        return buf;
    }

    /**
     * This method is used to create AVPair objects from a byte array which was
     * received from the server.  Any existing attributes are replaced.
     *
     * @param data A <code>byte[]</code> containing the reply data.
     * @param start An <code>int</code> offset of the attribute count, which is
     *        followed by the length of each attribute.
     * @param values An <code>int</code> offset of the attribute data.
     *
     * @exception TACACSException if there was a critical error decoding the
     *       attributes.
     */
    public void extractAVPairs( byte[] data, int start, int values )
    throws TACACSException {

        int argCount = 0;

        ByteIterator utility = new ByteIterator( data, false );

        utility.seek( start );

        // The count can only be one byte
        argCount = utility.readUnsignedByte();

        // One buffer per attribute
        byte[][] attributeBuffer = new byte[ argCount ][];

        // table to hold each length of each argument
        int[] attributeLengths = new int[ argCount ];

        int idx = 0;

        int dataSize = 0;

        try {
            for( idx = 0; idx < argCount; idx++ ) {
                attributeLengths[ idx ] = utility.readUnsignedByte();

                dataSize += attributeLengths[ idx ];
            }
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new TACACSException( TAC.toString("") + idx + TAC.toString("") + argCount + "" );
        }

        int countedDataSize = 0;

        // Position on the index of the actual data
        utility.seek( values );

        try {
            for( idx = 0; idx < argCount; idx++ ) {
                // Allocate room for this field
                attributeBuffer[ idx ] = new byte[ attributeLengths[ idx ] ];

                // Save the actual data
                utility.read( attributeBuffer[ idx ] );

                // Keep a count of the actual buffer size being counted
                countedDataSize += attributeLengths[ idx ];

                if( countedDataSize > dataSize ) {
                    throw new TACACSException( TAC.toString("") + countedDataSize + TAC.toString("") + dataSize + TAC.toString("") + idx );
                }
            }
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new TACACSException( TAC.toString("") + idx );
        }

        // Clear any existing AVPairs in the list
        clear();

        // Now convert the raw data into AVPairs
        for( idx = 0; idx < argCount; idx++ ) {
            add( new AVPair( Util.toASCII( attributeBuffer[ idx ] ) ));
        }
    }

    /**
     * Removes all the attributes from the list.
     *
     * @see #add
     */
    public void clear() {
        pairs.clear();
        names.clear();
    }

    /**
     * This function returns the first AVPair that has a name that
     * matches the full value of the name argument.  This is a case sensitive
     * match.
     *
     * <p>Use the {@link #getAll} method if more than one instance of the same
     * name might exist.</p>
     * @param name the name of the attribute you wish to obtain.
     * @return The first instance of the AVPair with the matching name field,
     *         or <code>null</code> if no match for the name field is found.
     */
    public AVPair get(String name) {
        // Check if this is a possible match
        if( !names.contains( name ) ) return null;

        for( Iterator i = pairs.iterator(); i.hasNext(); ) {
            AVPair pair = (AVPair)i.next();
            if( pair.getName().equals(name) )
                return pair;
        }

        return null;
    }

    /**
     * This function returns an array of all AVPairs that have a name
     * that matches the full value of the name argument.  This is a case
     * sensitive match.
     *
     * @param name the name of the attributes to obtain.
     * @return all attributes with matching name fields, or <code>null</code>
     *         if no match is found.
     */
    public AVPair[] getAll(String name) {
        // Check if this is a possible match
        if( !names.contains( name ) ) return null;

        ArrayList tmp = new ArrayList();

        for( Iterator i = pairs.iterator(); i.hasNext(); ) {
            AVPair pair = (AVPair)i.next();
            if( pair.getName().equals(name) )
                tmp.add( pair );
        }

        return (AVPair[])tmp.toArray( new AVPair[ tmp.size() ] );
    }

    /**
     * Gets an iterator on the list of attributes.
     *
     * @return A Iterator positioned at the beginning of the list.
     */
    public Iterator iterator() {
        return pairs.iterator();
    }

    /**
     * Returns each attribute/value pair on its own line.
     *
     * @return A <code>String</code> representation of the list.
     */
    public String toString() {
        if( pairs.isEmpty() )
            return TAC.toString("");

        StringBuffer sb = new StringBuffer();

        for( Iterator i = pairs.iterator(); i.hasNext(); ) {
            AVPair pair = (AVPair)i.next();
            sb.append( pair ).append('\n');
        }

        return sb.toString();
    }
}
