/*
 * Holds one examination record as a plain serializable bean. It covers identity and report fields,
 * body measurements, lifestyle answers, exam findings, history and free-text results, plus a list
 * of nested Assay rows. Each field has a public setter and getter that store or return the value
 * unchanged, with no validation, derivation or cross-field check, so callers may fill and read
 * fields in any order. Numeric fields are boxed, so null marks a value that was never set.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Java serialization writes every non-null field reachable from this object. String and Date
 * already qualify, but the list held in assays and each Assay in it must also be serializable, or
 * writing the report throws NotSerializableException.
 */
public class MedicalReport implements Serializable {
    /**
     * Fixing the UID means Java serialization checks this value instead of one computed from the
     * class shape. Streams written earlier can then still be read after compatible edits such as
     * an added field, which comes back null. Changing an existing field's type still makes reading
     * old streams fail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The report's identityNumber and each Assay's identityNumber are separate fields, and nothing
     * here copies one into the other or checks that they match.
     */
    private String identityNumber;
    private String sDoctor;
    private String rDoctor;
    private Integer reportNo;
    private Date examDate;

    /**
     * Height, weight and bmi are three independent boxed values: bmi is stored exactly as set and
     * never computed here. For example, after setHeight(1.70) and setWeight(65.0), getBmi() still
     * returns null until setBmi is called.
     */
    private Double height;
    private Double weight;
    /**
     * Integer, not int, so an unset value is null. Auto-unboxing it into an int, for example in a
     * comparison such as sbp > dbp, throws NullPointerException, so check both for null first.
     */
    private Integer sbp;
    private Integer dbp;
    private Integer waistline;
    private Double bmi;
    private Integer hips;
    /**
     * Stored as given, like bmi. Waistline 80 and hips 100 do not fill it with 0.8. A caller
     * deriving it from these Integer fields must convert to double first, because 80 / 100 in
     * integer arithmetic is 0.
     */
    private Double waistHipsRatio;

    /**
     * The lifestyle answers are free Strings with no fixed set of values, so any text, empty or
     * null, is accepted.
     */
    private String heathState;
    private String exerciseFrequency;
    private Integer exerciseTimes;
    private String diet;
    private String smoke;
    /**
     * smokeAmount and quitSmokingAge are not tied to smoke. Changing smoke leaves them as they
     * were, and no setter clears the others.
     */
    private Integer smokeAmount;
    private Integer quitSmokingAge;
    private String drinkFrequency;
    private String alcoholics;

    /**
     * Boxed Doubles; null means the value was not recorded, while 0.0 is a recorded value.
     */
    private Double leftEye;
    private Double rightEye;
    private String skin;
    private String lymph;
    private String barrelChest;
    private String breathSound;
    private String rales;
    private Integer heartRate;
    private String rhythm;
    private String noise;
    private String tenderness;
    private String mass;
    private String hepatomegaly;
    private String splenomegaly;

    private String address;
    private String abnorResult;
    private String testResult;
    private String serialNo;
    private String indivCode;
    private String fatherHistory;
    private String motherHistory;
    private String ownHistory;
    private String allergies;
    /**
     * These nine String fields are independent, and the class neither limits how many are set nor
     * relates them to one another.
     */
    private String pinHe;
    private String qiXu;
    private String yangXu;
    private String yinXu;
    private String tanShi;
    private String shiRe;
    private String xueYu;
    private String qiYu;
    private String teBin;
    /**
     * Held by reference and null until setAssays is called.
     */
    private List<Assay> assays;

    /*
     * getters & setters
     */

    public void setIdentityNumber(String identityNumber) {
        this.identityNumber = identityNumber;
    }

    public String getIdentityNumber() {
        return identityNumber;
    }

    /**
     * Under the java.beans.Introspector naming rule, a getter suffix that starts with two capitals
     * keeps its case. Tools that read bean properties that way therefore see a property named
     * SDoctor, not sDoctor; the same applies to RDoctor.
     */
    public void setSDoctor(String sDoctor) {
        this.sDoctor = sDoctor;
    }

    public String getSDoctor() {
        return sDoctor;
    }

    public void setRDoctor(String rDoctor) {
        this.rDoctor = rDoctor;
    }

    public String getRDoctor() {
        return rDoctor;
    }

    public void setReportNo(Integer reportNo) {
        this.reportNo = reportNo;
    }

    public Integer getReportNo() {
        return reportNo;
    }

    /**
     * The Date is stored by reference, not copied. A caller that later calls setTime on the same
     * Date changes this report's examDate too.
     */
    public void setExamDate(Date examDate) {
        this.examDate = examDate;
    }

    /**
     * Returns the stored Date itself, so changing the returned object alters the report.
     */
    public Date getExamDate() {
        return examDate;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Double getHeight() {
        return height;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getWeight() {
        return weight;
    }

    public void setSbp(Integer sbp) {
        this.sbp = sbp;
    }

    public Integer getSbp() {
        return sbp;
    }

    public void setDbp(Integer dbp) {
        this.dbp = dbp;
    }

    public Integer getDbp() {
        return dbp;
    }

    public void setWaistline(Integer waistline) {
        this.waistline = waistline;
    }

    public Integer getWaistline() {
        return waistline;
    }

    public void setBmi(Double bmi) {
        this.bmi = bmi;
    }

    public Double getBmi() {
        return bmi;
    }

    public void setHips(Integer hips) {
        this.hips = hips;
    }

    public Integer getHips() {
        return hips;
    }

    public void setWaistHipsRatio(Double waistHipsRatio) {
        this.waistHipsRatio = waistHipsRatio;
    }

    public Double getWaistHipsRatio() {
        return waistHipsRatio;
    }

    public void setHeathState(String heathState) {
        this.heathState = heathState;
    }

    public String getHeathState() {
        return heathState;
    }

    public void setExerciseFrequency(String exerciseFrequency) {
        this.exerciseFrequency = exerciseFrequency;
    }

    public String getExerciseFrequency() {
        return exerciseFrequency;
    }

    public void setExerciseTimes(Integer exerciseTimes) {
        this.exerciseTimes = exerciseTimes;
    }

    public Integer getExerciseTimes() {
        return exerciseTimes;
    }

    public void setDiet(String diet) {
        this.diet = diet;
    }

    public String getDiet() {
        return diet;
    }

    public void setSmoke(String smoke) {
        this.smoke = smoke;
    }

    public String getSmoke() {
        return smoke;
    }

    public void setSmokeAmount(Integer smokeAmount) {
        this.smokeAmount = smokeAmount;
    }

    public Integer getSmokeAmount() {
        return smokeAmount;
    }

    public void setQuitSmokingAge(Integer quitSmokingAge) {
        this.quitSmokingAge = quitSmokingAge;
    }

    public Integer getQuitSmokingAge() {
        return quitSmokingAge;
    }

    public void setDrinkFrequency(String drinkFrequency) {
        this.drinkFrequency = drinkFrequency;
    }

    public String getDrinkFrequency() {
        return drinkFrequency;
    }

    public void setAlcoholics(String alcoholics) {
        this.alcoholics = alcoholics;
    }

    public String getAlcoholics() {
        return alcoholics;
    }

    public void setLeftEye(Double leftEye) {
        this.leftEye = leftEye;
    }

    public Double getLeftEye() {
        return leftEye;
    }

    public void setRightEye(Double rightEye) {
        this.rightEye = rightEye;
    }

    public Double getRightEye() {
        return rightEye;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getSkin() {
        return skin;
    }

    public void setLymph(String lymph) {
        this.lymph = lymph;
    }

    public String getLymph() {
        return lymph;
    }

    public void setBarrelChest(String barrelChest) {
        this.barrelChest = barrelChest;
    }

    public String getBarrelChest() {
        return barrelChest;
    }

    public void setBreathSound(String breathSound) {
        this.breathSound = breathSound;
    }

    public String getBreathSound() {
        return breathSound;
    }

    public void setRales(String rales) {
        this.rales = rales;
    }

    public String getRales() {
        return rales;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public void setRhythm(String rhythm) {
        this.rhythm = rhythm;
    }

    public String getRhythm() {
        return rhythm;
    }

    public void setNoise(String noise) {
        this.noise = noise;
    }

    public String getNoise() {
        return noise;
    }

    public void setTenderness(String tenderness) {
        this.tenderness = tenderness;
    }

    public String getTenderness() {
        return tenderness;
    }

    public void setMass(String mass) {
        this.mass = mass;
    }

    public String getMass() {
        return mass;
    }

    public void setHepatomegaly(String hepatomegaly) {
        this.hepatomegaly = hepatomegaly;
    }

    public String getHepatomegaly() {
        return hepatomegaly;
    }

    public void setSplenomegaly(String splenomegaly) {
        this.splenomegaly = splenomegaly;
    }

    public String getSplenomegaly() {
        return splenomegaly;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAbnorResult(String abnorResult) {
        this.abnorResult = abnorResult;
    }

    public String getAbnorResult() {
        return abnorResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setIndivCode(String indivCode) {
        this.indivCode = indivCode;
    }

    public String getIndivCode() {
        return indivCode;
    }

    public void setFatherHistory(String fatherHistory) {
        this.fatherHistory = fatherHistory;
    }

    public String getFatherHistory() {
        return fatherHistory;
    }

    public void setMotherHistory(String motherHistory) {
        this.motherHistory = motherHistory;
    }

    public String getMotherHistory() {
        return motherHistory;
    }

    public void setOwnHistory(String ownHistory) {
        this.ownHistory = ownHistory;
    }

    public String getOwnHistory() {
        return ownHistory;
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getAllergies() {
        return allergies;
    }

    public void setPinHe(String pinHe) {
        this.pinHe = pinHe;
    }

    public String getPinHe() {
        return pinHe;
    }

    public void setQiXu(String qiXu) {
        this.qiXu = qiXu;
    }

    public String getQiXu() {
        return qiXu;
    }

    public void setYangXu(String yangXu) {
        this.yangXu = yangXu;
    }

    public String getYangXu() {
        return yangXu;
    }

    public void setYinXu(String yinXu) {
        this.yinXu = yinXu;
    }

    public String getYinXu() {
        return yinXu;
    }

    public void setTanShi(String tanShi) {
        this.tanShi = tanShi;
    }

    public String getTanShi() {
        return tanShi;
    }

    public void setShiRe(String shiRe) {
        this.shiRe = shiRe;
    }

    public String getShiRe() {
        return shiRe;
    }

    public void setXueYu(String xueYu) {
        this.xueYu = xueYu;
    }

    public String getXueYu() {
        return xueYu;
    }

    public void setQiYu(String qiYu) {
        this.qiYu = qiYu;
    }

    public String getQiYu() {
        return qiYu;
    }

    public void setTeBin(String teBin) {
        this.teBin = teBin;
    }

    public String getTeBin() {
        return teBin;
    }

    /**
     * Keeps the caller's list object, so later additions or removals through that list show up in
     * this report. Passing null is accepted.
     */
    public void setAssays(List<Assay> assays) {
        this.assays = assays;
    }

    /**
     * Returns the same list that was set, or null if setAssays was never called, so check for null
     * before iterating.
     */
    public List<Assay> getAssays() {
        return assays;
    }

    /**
     * Static, so an Assay can be created and filled without any MedicalReport. Being final, it
     * cannot be subclassed, and its own serialVersionUID applies when it is serialized inside the
     * report's list.
     */
    public static final class Assay implements Serializable {
        private static final long serialVersionUID = 1L;
        private String identityNumber;
        private String programNo;
        private String programName;
        /**
         * The result, level, reference and unit are all kept as text. Any numeric comparison of a
         * result against its reference must parse the strings, and nothing here guarantees they
         * parse.
         */
        private String testResult;
        private String level;
        private String ref;
        private String unit;

        public void setIdentityNumber(String identityNumber) {
            this.identityNumber = identityNumber;
        }

        public String getIdentityNumber() {
            return identityNumber;
        }

        public void setProgramNo(String programNo) {
            this.programNo = programNo;
        }

        public String getProgramNo() {
            return programNo;
        }

        public void setProgramName(String programName) {
            this.programName = programName;
        }

        public String getProgramName() {
            return programName;
        }

        public void setTestResult(String testResult) {
            this.testResult = testResult;
        }

        public String getTestResult() {
            return testResult;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public String getRef() {
            return ref;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }
}
