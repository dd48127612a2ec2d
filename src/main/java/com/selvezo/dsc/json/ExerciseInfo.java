/*
 * Serializable data holder for one exercise item: a numeric id, a name, a category, an icon id and
 * four text fields (summary, effects, indications, contraindications). Each field has a plain
 * getter and setter that store or return the value unchanged, with no checks.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * 锻炼项目信息
 *
 */
public class ExerciseInfo implements Serializable{
    
    /**
     * Fixed serial version, so instances serialized before later field changes still deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    private int id;  // 编号
    private String name; // 名称
    private String category; // 分类
    /**
     * Held as an int id rather than an image, so whoever displays it must turn the id into an
     * icon.
     */
    private int iconId;  // 图标
    private String summary; //简介
    private String effects; //效果
    private String indications; //适应症
    private String contraindications; //禁忌症
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getId() {
        return this.id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getCategory() {
        return this.category;
    }
    
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
    
    public int getIconId() {
        return this.iconId;
    } 
    
    public void setSummary(String summary) {
        this.summary = summary;
    }
    
    public String getSummary() {
        return this.summary;
    }

    public void setEffects(String effects) {
        this.effects = effects;
    }
    
    public String getEffects() {
        return this.effects;
    }

    public void setIndications(String indications) {
        this.indications = indications;
    }
    
    public String getIndications() {
        return this.indications;
    }

    public void setContraindications(String contraindications) {
        this.contraindications = contraindications;
    }
    
    public String getContraindications() {
        return this.contraindications;
    }
}
