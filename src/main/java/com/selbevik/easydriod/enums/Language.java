/*
 * Pairs each supported language with a code and an id string, and looks a language up from either.
 */
package com.selbevik.easydriod.enums;

public enum Language {
    ARABIC("ar","1"),
    ENGLISH("en","2");

    public String lang;
    public String langId;

    Language(String lang,String langId){
        this.lang = lang;
        this.langId = langId;
    }


    public static Language fromLang(String lang){
        // Any code other than the English one, unknown codes included, gives ARABIC; a null
        // argument throws.
        return lang.equalsIgnoreCase(ENGLISH.lang)?ENGLISH:ARABIC;
    }

    public static Language fromLangId(String langId){
        return langId.equalsIgnoreCase(ENGLISH.langId)?ENGLISH:ARABIC;
    }



}
