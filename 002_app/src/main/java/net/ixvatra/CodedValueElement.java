/*
 * A message with headers that also stores a short code and a string value; the code has a setter
 * but no getter here.
 */
package net.ixvatra;

public class CodedValueElement extends AbstractMessage implements MutableValuedElement {
    private short code;
    private String value;
    public void setCode( short _code ){
        this.code = _code;
    }
    public void setValue( String _value ){
        this.value = _value;
    }
    public String getValue(){
        return this.value;
    }
}
