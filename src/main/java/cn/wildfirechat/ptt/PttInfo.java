/*
 * Plain holder of three public string fields: url, key and token.
 */
package cn.wildfirechat.ptt;

public class PttInfo {
    public String url;
    
    public String key;
    
    public String token;
}
