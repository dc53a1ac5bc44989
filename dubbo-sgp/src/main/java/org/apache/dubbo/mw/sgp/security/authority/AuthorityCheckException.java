package org.apache.dubbo.mw.sgp.security.authority;

public class AuthorityCheckException
    extends Exception
{
    private static final long serialVersionUID = 1L;
    
    private String msg = "";
    
    public AuthorityCheckException(String msg)
    {
        // The text is kept only in msg and not passed to super, so getMessage() returns null; read
        // it through getDesc().
        super();
        this.msg = msg;
    }
    
    public String getDesc()
    {
        return msg;
    }
}
