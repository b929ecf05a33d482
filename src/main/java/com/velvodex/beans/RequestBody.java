package com.velvodex.beans;

import com.velvodex.callback.DataOperate;

import java.io.File;
import java.util.Map;

/**
 * Fields are public and never checked. url, requestParams, resultType and responseID must be set
 * before a post runs.
 */
public class RequestBody
{
    //http url
    public String url;
    // http post request params
    public Map<String, String> requestParams;
    // http post request param file
    public Map<String, File> requestFileParams;
    //返回结果的id识别码
    public Integer responseID;
    //返回的数据转换成的bean
    public DataOperate<?> operater;
    //返回的数据类型:1:字符串交给operater转换;2:返回图片;3:返回byte[];4:返回字符串;5:不返回结果
    public Integer resultType;
}
