-- Tables and columns that AustinFMP reads and writes.

CREATE TABLE DEMOGRAPHICS (
	UR text,
	UR_Source text,
	Surname text,
	Name text,
	Gender text,
	DOB date,
	PIB_ID text,
	GE_ID text,
	AV1_ID text,
	AV1451_ID text,
	THK5117_ID text,
	AV45_ID text
);

CREATE TABLE PROJECTS (
	UR text,
	Project text,
	Project_ID text,
	Date_of_Entry date
);

CREATE TABLE MRI (
	UR text,
	Project text,
	Time_Point text,
	Scan_Date date,
	Facility text,
	Scanner text,
	Missed_Scan text
);

CREATE TABLE PET (
	UR text,
	Project text,
	Time_Point text,
	Scan_Date date,
	Facility text,
	Scanner text,
	Radiotracer text,
	Emission_Starttime time,
	Blood_Glucose text,
	Blood_Glucose_Time time,
	Missed_Scan text,
	Injected_Dose text,
	Injected_Dose_Time time
);
