/*
 * Describes one item as a BmobObject with a title, an image field, a Double value, an Integer
 * remaining count and a description, all through unchecked getters and setters. ExchangeMoneyBean
 * links to one through getBean and setBean.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

import java.io.Serializable;

public class IntergralBean extends BmobObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String intergralGoodsTitle;//商品名
    private String intergralGoodsIcon_url;//商品图片
    /**
     * Boxed Double, so it may be null, and callers must check before unboxing it to double.
     */
    private Double intergralGoodsValue;//商品金额
    /**
     * Boxed Integer that is null until set. The setter accepts any value, negatives included, and
     * nothing in this class ever lowers it.
     */
    private Integer intergralGoodsSurplusNumber;//剩余数量
    private String intergralGoodsDescription;//简介

    public String getIntergralGoodsTitle() {
        return intergralGoodsTitle;
    }

    public void setIntergralGoodsTitle(String intergralGoodsTitle) {
        this.intergralGoodsTitle = intergralGoodsTitle;
    }

    public String getIntergralGoodsIcon_url() {
        return intergralGoodsIcon_url;
    }

    public void setIntergralGoodsIcon_url(String intergralGoodsIcon_url) {
        this.intergralGoodsIcon_url = intergralGoodsIcon_url;
    }

    public Double getIntergralGoodsValue() {
        return intergralGoodsValue;
    }

    public void setIntergralGoodsValue(Double intergralGoodsValue) {
        this.intergralGoodsValue = intergralGoodsValue;
    }

    public Integer getIntergralGoodsSurplusNumber() {
        return intergralGoodsSurplusNumber;
    }

    public void setIntergralGoodsSurplusNumber(Integer intergralGoodsSurplusNumber) {
        this.intergralGoodsSurplusNumber = intergralGoodsSurplusNumber;
    }

    public String getIntergralGoodsDescription() {
        return intergralGoodsDescription;
    }

    public void setIntergralGoodsDescription(String intergralGoodsDescription) {
        this.intergralGoodsDescription = intergralGoodsDescription;
    }


}
