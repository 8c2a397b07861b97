/*
 * Stores a body byte array and headers in insertion order, with header names lower-cased in the
 * English locale so lookups ignore case. getHeader returns "" rather than null for a missing name,
 * and headerNames iterates over a read-only view of the keys.
 */
package net.ixvatra;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class AbstractMessage implements MessageWriter{
    private byte[] body;
    private LinkedHashMap headers;
    public AbstractMessage(){
        this.headers = new LinkedHashMap();
    }
    public boolean containsHeader( String _name ){
        return this.headers.containsKey( _name.toLowerCase( Locale.ENGLISH ) );
    }
    public Iterator headerNames(){
        return Collections.unmodifiableSet( this.headers.keySet() ).iterator();
    }
    public void setHeader( String _name, String _value ){
        // Setting a name again in a different case replaces the earlier value but keeps its
        // original position in the order.
        this.headers.put( _name.toLowerCase( Locale.ENGLISH ), _value );
    }
    
    public void setBody( byte[] _body ){
        this.body = _body;
    }
        
    public String getHeader( String _name ){
        String _ret = ( String )this.headers.get( _name.toLowerCase( Locale.ENGLISH ) );
        if ( _ret == null ) _ret = "";
        return _ret;
    }
    public byte[] getBody(){
        return this.body;
    }
}
