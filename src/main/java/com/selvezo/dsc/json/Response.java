/*
 * Carries the reply to one client request: an outcome code fixed at construction, plus many
 * optional payload slots that each have a plain getter and setter. A caller builds it with a code,
 * usually OK, ERROR or CANCELED, and then fills only the slots that fit the request. Slots it
 * never touches stay null, or 0 and false for primitives. Every accessor reads or writes only its
 * own field, so slots can be set in any order and in any mix, and setting one never clears
 * another. The extras map is the one slot that its own methods create on first use.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java serialization writes each non-null field together with the objects it references. So every
 * payload object, list element and resultData value placed here must itself be serializable, or
 * writing the response throws NotSerializableException.
 */
public class Response implements Serializable {
	/**
	 * Java serialization checks this value against the one in a stored stream. Changing it makes
	 * earlier serialized responses fail to read with InvalidClassException, while keeping it lets
	 * newly added fields come back with their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These are the outcome values the class names: OK is 0, ERROR is 1 and CANCELED is 2. The
	 * constructor does not check its argument against them, so getCode can return any int a caller
	 * passed.
	 */
	public static final int ERROR = 1;
	public static final int CANCELED = 2;
	public static final int OK = 0;
	/**
	 * Final and without a setter, so the outcome is decided once in the constructor and stays the
	 * same while the payload slots are filled.
	 */
	private final int code;

	/**
	 * Untyped rows, each a map from a string key to any object. Nothing here limits the keys or
	 * value types, and null and an empty list are both possible and distinct.
	 */
	private List<Map<String, Object>> resultData;
	private String error;
	/**
	 * Primitive slots such as csn, accountId and onDuty start at 0 when never set. A reader
	 * therefore cannot tell an explicit zero from an absent value, unlike the reference slots,
	 * which start as null.
	 */
	private long csn;
	private String ticket;
	private int accountId;
	private int onDuty;
	private AccountInfo account;
	private String cameraUrl;
	/**
	 * List slots keep the exact reference their setter received, and getters hand that same
	 * reference back. Later changes to the list by anyone holding it show through in this response
	 * and in any serialization done afterwards.
	 */
	private List<HealthBundle> healthBundles;
	private List<HealthInfo> healthRecords;
	private List<AlertInfo> alerts;
	private List<TemperatureInfo> temperatures;
	private List<ExcretionInfo> excretions;
	private List<MoodInfo> moods;
	private List<Date> dates;
	
	private List<ServiceType> serviceTypes;
	private List<ServiceInfo> services;
	private List<ServicesInfo> servicesInfo;
	/**
	 * tasks, tasksUnassigned, tasksAssigned and the later seniorTasks all hold TaskInfo but are
	 * separate fields. Filling one leaves the others null.
	 */
	private List<TaskInfo> tasks;
	private List<TaskInfo> tasksUnassigned;
	private List<TaskInfo> tasksAssigned;
	private List<ExerciseConfigInfo> exerciseConfigs;
	private List<ExerciseInfo> exercises;
	private List<MealInfo> meals;
	private List<CateringInfo> caterings;
	private List<NurseInfo> nurses;
	private List<WorkerInfo> workers;
	private List<ReminderType> reminderTypes;
	private List<ReminderInfo> reminders;
	private List<MessageInfo> messages;
	private List<DailyWorkInfo> dailyWorks;
	private List<TrainingServiceInfo> trainingServices;
	private List<TrainingTaskInfo> trainingTasks;
	private List<TrainingCommentsInfo> trainingComments;
	private List<TrainingNoticeInfo> trainingNotices;
	/**
	 * A single object rather than a list, unlike the other training slots beside it.
	 */
	private TraningSettleInfo traningSettle;
	
	private List<TagInfo> tags;
	private List<RoleInfo> roles;
	private List<BuildingInfo> buildings;
	private List<FloorInfo> floors;
	private List<RoomInfo> rooms;
	private List<BedInfo> beds;
	private List<SeniorInfo> seniors;
	private List<AttendanceInfo> attendances;
	private List<ActivityInfo> activities;
	private List<SeniorEventInfo> seniorEvents;
	private List<PhoneAlertInfo> phoneAlerts;
	private MedicalReport medicalReport;
	/**
	 * A plain string, kept apart from the WorkerPaymentInfo in workerPay; setting either one
	 * leaves the other as it was.
	 */
	private String workerPayment;
	
	private List<BraceletDataInfo> braceletDataInfos;
	
	private List<SeniorPackageInfo> seniorPackages;
	
	/**
	 * No range is enforced, and it reads 0.0 when never set.
	 */
	private double ratioOfPackages;
	
	private WorkerPaymentInfo workerPay;
	private ChargeInfo charge;
	private List<BasePackageInfo> basePackages;
	private String payResult;
	private List<DomainInfo> domains;
	private List<RoomAvaliableInfo> roomsAvailable;
	private DomainInfo domainInfo;
	/**
	 * Reads false until setIsOldClient is called.
	 */
	private boolean isOldClient;
	/**
	 * A single SeniorPackageInfo, held apart from the seniorPackages list; neither is derived from
	 * the other.
	 */
	private SeniorPackageInfo seniorPackgeInfo;
	private List<WorkerAppraisalPaymentInfo> workerAppraisalPaymentInfo;
	
	/**
	 * The only constructor, so every instance carries an explicit code, and all other fields begin
	 * at null, 0 or false.
	 */
	public Response(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public List<Map<String, Object>> getResultData() {
		return resultData;
	}

	public void setResultData(List<Map<String, Object>> resultData) {
		this.resultData = resultData;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public void setCsn(long csn) {
		this.csn = csn;
	}

	public long getCsn() {
		return csn;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getTicket() {
		return ticket;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setOnDuty(int onDuty) {
		this.onDuty = onDuty;
	}

	public int getOnDuty() {
		return onDuty;
	}

	public void setAccount(AccountInfo account) {
		this.account = account;
	}

	public AccountInfo getAccount() {
		return account;
	}

	public void setCameraUrl(String cameraUrl) {
		this.cameraUrl = cameraUrl;
	}

	public String getCameraUrl() {
		return cameraUrl;
	}

	public void setHealthBundles(List<HealthBundle> healthBundles) {
		this.healthBundles = healthBundles;
	}

	public List<HealthBundle> getHealthBundles() {
		return healthBundles;
	}

	public void setAlerts(List<AlertInfo> alerts) {
		this.alerts = alerts;
	}

	public List<AlertInfo> getAlerts() {
		return alerts;
	}

	public void setHealthRecords(List<HealthInfo> healthRecords) {
		this.healthRecords = healthRecords;
	}

	public List<HealthInfo> getHealthRecords() {
		return healthRecords;
	}

	public void setExcretions(List<ExcretionInfo> excretions) {
		this.excretions = excretions;
	}

	public List<ExcretionInfo> getExcretions() {
		return excretions;
	}

	public void setTemperatures(List<TemperatureInfo> temperatures) {
		this.temperatures = temperatures;
	}

	public List<TemperatureInfo> getTemperatures() {
		return temperatures;
	}

	public void setMoods(List<MoodInfo> moods) {
		this.moods = moods;
	}

	public List<MoodInfo> getMoods() {
		return moods;
	}

	public void setServiceTypes(List<ServiceType> serviceTypes) {
		this.serviceTypes = serviceTypes;
	}

	public List<ServiceType> getServiceTypes() {
		return serviceTypes;
	}

	public void setServices(List<ServiceInfo> services) {
		this.services = services;
	}

	public List<ServiceInfo> getServices() {
		return services;
	}
	
	public List<ServicesInfo> getServicesInfo() {
		return servicesInfo;
	}

	public void setServicesInfo(List<ServicesInfo> servicesInfo) {
		this.servicesInfo = servicesInfo;
	}

	public void setWorkers(List<WorkerInfo> workers) {
		this.workers = workers;
	}

	public List<WorkerInfo> getWorkers() {
		return workers;
	}

	public void setReminderTypes(List<ReminderType> reminderTypes) {
		this.reminderTypes = reminderTypes;
	}

	public List<ReminderType> getReminderTypes() {
		return reminderTypes;
	}

	public void setReminders(List<ReminderInfo> reminders) {
		this.reminders = reminders;
	}

	public List<ReminderInfo> getReminders() {
		return reminders;
	}

	public void setTasks(List<TaskInfo> tasks) {
		this.tasks = tasks;
	}

	public List<TaskInfo> getTasks() {
		return tasks;
	}

	public void setMessages(List<MessageInfo> messages) {
		this.messages = messages;
	}

	public List<MessageInfo> getMessages() {
		return messages;
	}

	public void setDailyWorks(List<DailyWorkInfo> dailyWorks) {
		this.dailyWorks = dailyWorks;
	}

	public List<DailyWorkInfo> getDailyWorks() {
		return dailyWorks;
	}

	public void setTags(List<TagInfo> tags) {
		this.tags = tags;
	}

	public List<TagInfo> getTags() {
		return tags;
	}

	public void setRoles(List<RoleInfo> roles) {
		this.roles = roles;
	}

	public List<RoleInfo> getRoles() {
		return roles;
	}

	public void setBuildings(List<BuildingInfo> buildings) {
		this.buildings = buildings;
	}

	public List<BuildingInfo> getBuildings() {
		return buildings;
	}

	public void setFloors(List<FloorInfo> floors) {
		this.floors = floors;
	}

	public List<FloorInfo> getFloors() {
		return floors;
	}

	public void setRooms(List<RoomInfo> rooms) {
		this.rooms = rooms;
	}

	public List<RoomInfo> getRooms() {
		return rooms;
	}

	public void setBeds(List<BedInfo> beds) {
		this.beds = beds;
	}

	public List<BedInfo> getBeds() {
		return beds;
	}

	public void setSeniors(List<SeniorInfo> seniors) {
		this.seniors = seniors;
	}

	public List<SeniorInfo> getSeniors() {
		return seniors;
	}

	public void setAttendances(List<AttendanceInfo> attendances) {
		this.attendances = attendances;
	}

	public List<AttendanceInfo> getAttendances() {
		return attendances;
	}

	public void setActivities(List<ActivityInfo> activities) {
		this.activities = activities;
	}

	public List<ActivityInfo> getActivities() {
		return activities;
	}

	public void setSeniorEvents(List<SeniorEventInfo> seniorEvents) {
		this.seniorEvents = seniorEvents;
	}

	public List<SeniorEventInfo> getSeniorEvents() {
		return seniorEvents;
	}

	public void setPhoneAlerts(List<PhoneAlertInfo> phoneAlerts) {
		this.phoneAlerts = phoneAlerts;
	}

	public List<PhoneAlertInfo> getPhoneAlerts() {
		return phoneAlerts;
	}

	public void setMedicalReport(MedicalReport medicalReport) {
		this.medicalReport = medicalReport;
	}

	public MedicalReport getMedicalReport() {
		return medicalReport;
	}

	public void setExerciseConfigs(List<ExerciseConfigInfo> exerciseConfigs) {
		this.exerciseConfigs = exerciseConfigs;
	}

	public List<ExerciseConfigInfo> getExerciseConfigs() {
		return exerciseConfigs;
	}

	public void setExercises(List<ExerciseInfo> exercises) {
		this.exercises = exercises;
	}

	public List<ExerciseInfo> getExercises() {
		return exercises;
	}

	public void setMeals(List<MealInfo> meals) {
		this.meals = meals;
	}

	public List<MealInfo> getMeals() {
		return meals;
	}

	public void setCaterings(List<CateringInfo> caterings) {
		this.caterings = caterings;
	}

	public List<CateringInfo> getCaterings() {
		return caterings;
	}

	public void setNurses(List<NurseInfo> nurses) {
		this.nurses = nurses;
	}

	public List<NurseInfo> getNurses() {
		return nurses;
	}

	public void setTrainingServices(List<TrainingServiceInfo> trainingServices) {
		this.trainingServices = trainingServices;
	}

	public List<TrainingServiceInfo> getTrainingServices() {
		return trainingServices;
	}
	
	public void setTrainingTasks(List<TrainingTaskInfo> trainingTasks) {
		this.trainingTasks = trainingTasks;
	}

	public List<TrainingTaskInfo> getTrainingTasks() {
		return trainingTasks;
	}
	
	public void setTrainingComments(List<TrainingCommentsInfo> trainingComments) {
		this.trainingComments = trainingComments;
	}

	public List<TrainingCommentsInfo> getTrainingComments() {
		return trainingComments;
	}
	
	public void setTrainingNotices(List<TrainingNoticeInfo> trainingNotices) {
		this.trainingNotices = trainingNotices;
	}

	public List<TrainingNoticeInfo> getTrainingNotices() {
		return trainingNotices;
	}
	
	public void setTraningSettle(TraningSettleInfo traningSettle) {
		this.traningSettle = traningSettle;
	}

	public TraningSettleInfo getTraningSettle() {
		return traningSettle;
	}

	/**
	 * Stays null until setExtraMap or putExtra runs, so a response without extras carries no map
	 * at all.
	 */
	private Map<String, String> extraMap;

	/**
	 * Replaces the whole map, dropping any entries added earlier through putExtra. Passing null
	 * clears it, and the next putExtra then starts a fresh HashMap.
	 */
	public void setExtraMap(Map<String, String> extra) {
		this.extraMap = extra;
	}

	public Map<String, String> getExtraMap() {
		return extraMap;
	}

	/**
	 * Creates a HashMap on first use. A repeated key overwrites its earlier value, and HashMap
	 * accepts a null key or value. If setExtraMap installed a map that does not support put, this
	 * call throws.
	 */
	public void putExtra(String key, String value) {
		if (extraMap == null) {
			extraMap = new HashMap<String, String>();
		}
		extraMap.put(key, value);
	}

	/**
	 * Returns null both when no map exists and when the key is missing or maps to null. For
	 * example, after putExtra("a", null), getExtra("a") gives the same null as an unknown key.
	 */
	public String getExtra(String key) {
		return extraMap == null ? null : extraMap.get(key);
	}

	public void setWorkerPayment(String workerPayment) {
		this.workerPayment = workerPayment;
	}

	public String getWorkerPayment() {
		return workerPayment;
	}
	
	public void setTasksUnassigned(List<TaskInfo> tasksUnassigned) {
		this.tasksUnassigned = tasksUnassigned;
	}

	public List<TaskInfo> getTasksUnassigned() {
		return tasksUnassigned;
	}
	
	public void setTasksAssigned(List<TaskInfo> tasksAssigned) {
		this.tasksAssigned = tasksAssigned;
	}

	public List<TaskInfo> getTasksAssigned() {
		return tasksAssigned;
	}
	public void setBraceletDataInfos(List<BraceletDataInfo> braceletDataInfos) {
		this.braceletDataInfos = braceletDataInfos;
	}

	public List<BraceletDataInfo> getBraceletDataInfos() {
		return braceletDataInfos;
	}

	public void setRatioOfPackages(double ratioOfPackages) {
		this.ratioOfPackages = ratioOfPackages;
	}

	public double getRatioOfPackages() {
		return ratioOfPackages;
	}

	public void setSeniorPackages(List<SeniorPackageInfo> seniorPackages) {
		this.seniorPackages = seniorPackages;
	}

	public List<SeniorPackageInfo> getSeniorPackages() {
		return seniorPackages;
	}

	/**
	 * seniorTasks and seniorMessages are separate from the tasks and messages slots of the same
	 * element types; setting one never fills the other.
	 */
	private List<TaskInfo> seniorTasks;
	private List<MessageInfo> seniorMessages;
	
	public void setSeniorTasks(List<TaskInfo> seniorTasks) {
		this.seniorTasks = seniorTasks;
	}

	public List<TaskInfo> getSeniorTasks() {
		return seniorTasks;
	}
	
	public void setSeniorMessages(List<MessageInfo> seniorMessages) {
		this.seniorMessages = seniorMessages;
	}

	public List<MessageInfo> getSeniorMessages() {
		return seniorMessages;
	}
	
	
	
	/**
	 * Writes the user field, which is declared further down; Java resolves a field by name
	 * regardless of where it is declared in the class.
	 */
	public void setUser(UserInfo user) {
		this.user = user;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setWorkerPay(WorkerPaymentInfo workerPay) {
		this.workerPay = workerPay;
	}

	public WorkerPaymentInfo getWorkerPay() {
		return workerPay;
	}

	public void setCharge(ChargeInfo charge) {
		this.charge = charge;
	}

	public ChargeInfo getCharge() {
		return charge;
	}

	public void setBasePackages(List<BasePackageInfo> basePackages) {
		this.basePackages = basePackages;
	}

	public List<BasePackageInfo> getBasePackages() {
		return basePackages;
	}

	public void setPayResult(String payResult) {
		this.payResult = payResult;
	}

	public String getPayResult() {
		return payResult;
	}
	
	
	public List<DomainInfo> getDomains()
	{
		return this.domains;
	}
	
	public void setDomains(List<DomainInfo> domains)
	{
		this.domains = domains;
	}

	private UserInfo user;

	public void setRoomsAvailable(List<RoomAvaliableInfo> roomsAvailable) {
		this.roomsAvailable = roomsAvailable;
	}

	public List<RoomAvaliableInfo> getRoomsAvailable() {
		return roomsAvailable;
	}

	public void setDomainInfo(DomainInfo domainInfo) {
		this.domainInfo = domainInfo;
	}

	public DomainInfo getDomainInfo() {
		return domainInfo;
	}

	public void setDates(List<Date> dates) {
		this.dates = dates;
	}

	public List<Date> getDates() {
		return dates;
	}
	/**
	 * By JavaBeans naming, both this setter and the isIsOldClient getter map to a boolean property
	 * named isOldClient. Renaming either one changes the property name that bean-based tools see.
	 */
	public void setIsOldClient(boolean isOldClient) {
		this.isOldClient = isOldClient;
	}

	public boolean isIsOldClient() {
		return isOldClient;
	}
	
	public void setSeniorPackgeInfo(SeniorPackageInfo seniorPackgeInfo) {
		this.seniorPackgeInfo = seniorPackgeInfo;
	}

	public SeniorPackageInfo getSeniorPackgeInfo() {
		return seniorPackgeInfo;
	}

	public List<WorkerAppraisalPaymentInfo> getWorkerAppraisalPaymentInfo() {
		return workerAppraisalPaymentInfo;
	}

	/**
	 * This list is independent of the int appraisalPayment below; neither one is computed from the
	 * other.
	 */
	public void setWorkerAppraisalPaymentInfo(
			List<WorkerAppraisalPaymentInfo> workerAppraisalPaymentInfo) {
		this.workerAppraisalPaymentInfo = workerAppraisalPaymentInfo;
	}
	
	
	private int appraisalPayment;

	public int getAppraisalPayment() {
		return appraisalPayment;
	}

	public void setAppraisalPayment(int appraisalPayment) {
		this.appraisalPayment = appraisalPayment;
	}

	/**
	 * A plain int that is set only through setCount. It is not derived from the size of any list
	 * here, so filling a list leaves it unchanged.
	 */
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
