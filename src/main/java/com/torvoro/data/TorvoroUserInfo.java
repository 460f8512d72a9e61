/*
 * Holds a user's profile. The seven-argument constructor sets identity and body fields. uid,
 * accountCode and age change only through their setters. openId, mobile, name, birth, sex, height
 * and weight have no setters.
 */
package com.torvoro.data;

/**
 * 用户信息。openId 为手机号，数据文件按它保存、按手机号打包
 */
public class TorvoroUserInfo {
    private String openId;
    private String uid;
    private String accountCode;
    private String mobile;
    private String name;
    /**
     * 生日，yyyy-MM-dd
     */
    private String birth;
    /**
     * 1 男，0 女
     */
    private int sex;
    /**
     * Age is not computed from birth here. It stays 0 until setAge is called.
     */
    private int age;
    private int height;
    private int weight;

    public TorvoroUserInfo() {
    }

    /**
     * The argument order is sex, height, weight, then birth, name, mobile. height and weight are
     * both int, so passing them swapped still compiles.
     */
    public TorvoroUserInfo(String openId, int sex, int height, int weight, String birth, String name, String mobile) {
        this.openId = openId;
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.birth = birth;
        this.name = name;
        this.mobile = mobile;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBirth() {
        return birth;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }
}
