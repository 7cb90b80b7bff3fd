/*
 * Result holder whose fields start as empty strings and zero rather than null.
 */
package com.vallador.wordtalk.common;

public class ModelJobResult {
    public String isSuccess;
    public int rtnCode;
    public String msg;

    public ModelJobResult(){
        isSuccess = "";
        rtnCode = 0;
        msg = "";
    }
}
