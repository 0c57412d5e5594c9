/*
 * Holds the same five constants as ReqMethod, as a separate enum type.
 */
package cn.yj.tools.http.enums;

public enum HttpHeader {
    POST,GET,DELETE,PACTH,PUT
}
