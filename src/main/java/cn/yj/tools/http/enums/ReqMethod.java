/*
 * Names the request kinds that getResult in AbstractRequest switches on to choose which inherited
 * call to make.
 */
package cn.yj.tools.http.enums;

public enum ReqMethod {
    POST,GET,DELETE,PACTH,PUT
}
