/*
 * Serializable record for one note: its text, a type code that ItemAdapter turns into a label, a
 * level code, and a creation time held as a long.
 */
package com.galrovel.hnjc.bean;

import java.io.Serializable;

public class ItemBean implements Serializable {


    private String content;
    /**
     * The codes used in these files are sxj, skj, lsj and zlj.
     */
    private String biJiType;
    private String levelType;
    private long createTime;

    public String getBiJiType() {
        return biJiType;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getLevelType() {
        return levelType;
    }

    public void setBiJiType(String biJiType) {
        this.biJiType = biJiType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLevelType(String levelType) {
        this.levelType = levelType;
    }
}
