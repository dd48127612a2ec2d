/*
 * Stand-in for the app's server (stubs/server): the records it holds. Each field that the app
 * reads has the JSON key of the com.selvezo.dsc.json class it arrives in (TaskInfo, SeniorInfo,
 * AddressInfo, TagInfo, ServiceType, ServiceInfo, DailyWorkInfo, MessageInfo, AttendanceInfo,
 * WorkerInfo, WorkerPaymentInfo). Fields marked @Local are the server's own (read from the seed,
 * never sent); transient fields are run-time bookkeeping.
 */
package stubserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Date;
import java.util.List;

final class Model {

    private Model() {
    }

    /** A field the server keeps for itself: read from the seed, left out of every reply. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Local {
    }

    /** The seed file, stubs/server/seed.json. */
    static final class Seed {
        String minAppVersion;
        int latestVersionCode;
        String apk;
        List<Account> accounts;
        List<Worker> workers;
        List<Senior> seniors;
        List<Tag> tags;
        List<ServiceType> serviceTypes;
        List<Service> services;
        List<Task> tasks;
        List<DailyWork> dailyWorks;
        List<Message> messages;
        List<Attendance> attendances;
        List<WorkerPayment> workerPayments;
        List<AppraisalPayment> appraisalPayments;
    }

    /** A login account; never sent. status: enabled, disabled or locked; role: worker, family, ... */
    static final class Account {
        String userName;
        String password;
        String role;
        String status;
        int accountId;
        int onDuty;
        transient String ticket;
    }

    /** WorkerInfo keys. */
    static final class Worker {
        int id;
        int domainId;
        String firstName;
        String lastName;
        int displayFormat;
        @Local int accountId;
        /** Multiplies a service type's cost into the worker's appraisal pay. */
        @Local double coefficient;
    }

    /** AddressInfo keys. */
    static final class Address {
        int id;
        String streetLine;
        String city;
        String state;
        String country;
        String zipCode;
        String lat;
        String lng;
        String district;
    }

    /** SeniorInfo keys. */
    static final class Senior {
        int seniorId;
        int providerId;
        String firstName;
        String lastName;
        int displayFormat;
        String gender;
        String birthDate;
        String phone;
        String mobile;
        String email;
        String icon;
        Address address;
        String timezone;
        int appointmentCount;
        String building;
        String floor;
        String room;
        String bed;
        int payment;
        int recharge;
        int residentMode;
        @Local int domainId;
        transient long csn;
    }

    /** TagInfo keys. type X signs on, Y signs off, S a senior's tag, R a room's beacon. */
    static final class Tag {
        String tagNo;
        String type;
        Integer seniorId;
        Integer buildingId;
        Integer floorId;
        Integer roomId;
        Integer bedId;
        int status;
        @Local int domainId;
        transient long csn;
    }

    /** ServiceType keys; fullTimeFlag is sent only through GET_SERVICE_BY_ID (ServicesInfo). */
    static final class ServiceType {
        int id;
        String type;
        String name;
        String description;
        int standard;
        int deviation;
        int cost;
        int status;
        @Local boolean fullTimeFlag;
        @Local int domainId;
        transient long csn;
    }

    /** ServiceInfo keys: a senior's booked service with its schedule. */
    static final class Service {
        String id;
        int serviceId;
        int workerId;
        int seniorId;
        Date scheduledTime;
        Date completeTime;
        String comments;
        String frequency;
        String memo;
        int status;
        transient long csn;
    }

    /** TaskInfo keys; workerId 0 = not assigned yet (open to the domain's workers). */
    static final class Task {
        String id;
        int seniorId;
        String type;
        String requestId;
        int serviceId;
        long beginTime;
        long endTime;
        long checkinTime;
        long checkoutTime;
        long acceptTime;
        String tagNo;
        String content;
        Double lat;
        Double lng;
        Float accuracy;
        int taskLeft;
        String workerMemo;
        int status;
        int domainId;
        @Local int workerId;
        transient long csn;
    }

    /** DailyWorkInfo keys; times are minutes of the day. */
    static final class DailyWork {
        int id;
        String type;
        String name;
        String description;
        int beginTime;
        Integer endTime;
        int status;
        @Local int domainId;
        transient long csn;
    }

    /** MessageInfo keys; status below 10 is unread. */
    static final class Message {
        int id;
        int senderId;
        String senderName;
        String senderIcon;
        int type;
        String title;
        String message;
        Date sendTime;
        int status;
        @Local int workerId;
        transient long csn;
    }

    /** AttendanceInfo keys; status 0 open, 100 accepted, 300 refused. */
    static final class Attendance {
        String attendanceId;
        Date beginTime;
        Date endTime;
        String attendanceTypeName;
        String floorName;
        @Local int workerId;
        @Local int status;
        transient long csn;
    }

    /** WorkerPaymentInfo keys (yuan); monthsAgo places it relative to this month when year is 0. */
    static final class WorkerPayment {
        int workerId;
        int year;
        int month;
        double basicPay;
        double titlePay;
        double dutyPay;
        double jobSubsidies;
        double performancePay;
        double overtimePay;
        double nightShiftPay;
        double makeupPay;
        double sickLeaveCharge;
        double otherCharge;
        double grossPay;
        double pension;
        double medicalInsurance;
        double employmentInsurance;
        double housingFund;
        double totalSocialPay;
        double beforeTaxPay;
        double individualIncomeTax;
        double netPay;
        @Local int monthsAgo;
    }

    /** One appraisal pay of a worker for a task (cents). Replies are built from it (Store). */
    static final class AppraisalPayment {
        String taskId;
        int workerId;
        int finalPay;
        Date businessDate;
    }
}
