package com.calvilin.tacacs;

/**
 * <p>Represents an attribute/value pair used in TACACS+ sessions.
 * An AVPair consists of three components: The attribute name, a
 * separator, and a value field.</p>
 *
 * <p>There are several ways to construct a AVPair:
 * <ol><li><code>new AVPair( "attr&lt;sep&gt;value" );</code></li>
 * <li><code>new AVPair( "attr", "sep", "value" );</code></li>
 * <li><code>new AVPair( "attr*value" );</code></li>
 * <li><code>new AVPair( "attr", "*", "value" );</code></li></ol></p>
 */
public class AVPair {
    private String name;
    private String value;
    private String separator;

    /**
     * Creates a new <code>AVPair</code> object from a <code>String</code>.
     *
     * <p>White-space around the name and the value is discarded.  A missing
     * value becomes an empty string.</p>
     *
     * @param create a <code>String</code> used to create the AVPair.
     *
     * @exception TACACSException If there is no separator.
     */
    public AVPair(String create) throws TACACSException {
        // Use the first '=' or '*', whichever comes first
        int idx = create.indexOf('=');
        int star = create.indexOf('*');

        if (idx < 0 || (star >= 0 && star < idx)) {
            idx = star;
        }

        if (idx < 0) {
            throw new TACACSException(TAC.toString("")
                                 + create + TAC.toString(""));
        }

        name = create.substring(0, idx).trim();
        separator = create.substring(idx, idx + 1);

        if (create.length() > idx + 1) {
            value = create.substring(idx + 1).trim();
        }
        else {
            value = "";
        }
    }

    /**
     * Creates a new <code>AVPair</code> object with a name, value and
     * separator.
     *
     * @param name the name of the attribute.
     * @param separator the separator string.
     * @param value the attributes value.
     */
    public AVPair(String name, String separator, String value) {
        this.name = name;
        this.separator = separator;
        this.value = value;
    }

    /**
     * Returns the name of the AVPair as a string.
     *
     * @return String attribute name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the AVPair as a string.
     *
     * @param name attribute name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the separator of the attribute/value pair as a string.
     *
     * @return String separator string.
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * Sets the separator of the attribute/value pair as a string.
     *
     * @param separator separator string.
     */
    public void setSeparator( String separator ) {
        this.separator = separator;
    }

    /**
     * Gets the value of the attribute.
     *
     * @return String attribute value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the attribute.
     *
     * @param value value of the AVPair.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the name, separator and value joined into one string.
     *
     * @return String A string representation of the AVPair.
     */
    public String getAVPair() {
        return new StringBuffer().append( name )
                .append( separator )
                .append( value ).toString();
    }

    /**
     * Two AVPairs are considered to be the same if their attribute names
     * match, regardless of value.
     *
     * @param av a AVPair to check against for a match.
     *
     * @return boolean <code>true</code> if the name field of the AVPair objects
     *      match, regardless of value.  Otherwise <code>false</code>.
     */
    public boolean equals(Object av) {
        return (av instanceof AVPair) && ((AVPair)av).getName().equals(getName());
    }

    /**
     * @return int hash of the attribute name, matching {@link #equals(Object) equals}.
     */
    public int hashCode() {
        return java.util.Objects.hashCode(getName());
    }

    /**
     * Returns the same string as the {@link #getAVPair() getAVPair} method.
     *
     * @return String representation of the AVPair.
     */
    public String toString() {
        return getAVPair();
    }

    /**
     * Test program that creates several AVPair objects.  On a successful
     * run, no output is produced.
     *
     * @param argv unused.
     */
    public static void main(String[] argv) {
        try {
            new AVPair( TAC.toString(" 1' >;<g(4823S") );
            new AVPair( TAC.toString(">3;J]") );
            new AVPair( TAC.toString("(+3-q1(3]PWX") );
            new AVPair( TAC.toString(",;;?2?7~!3;6<.{42-+]PM") );
            new AVPair( TAC.toString(",(&+%izq=+==8&s=%v66 z:2$E") );
            new AVPair( TAC.toString("p! < :584yg{5-~P") );
            new AVPair( TAC.toString(":89,uQQLSJUHV[") );
        } catch( Exception e ) {
            e.printStackTrace();
            System.exit(0);
        }
    }
}
