-- Stand-in for the company web service's database (not the real thing): the tables and columns
-- that the app's SQL and the JSON it reads name, for H2 in MySQL mode (see StandInServer.java).

CREATE TABLE web_company (
  Company_NO VARCHAR(20) PRIMARY KEY,
  Company_Name VARCHAR(50),
  Company_CurrencyID INT                -- 1 TWD, 2 CNY, 3 EUR, 4 USD (CallInfo picks the price column)
);

CREATE TABLE web_employee (
  Employee_NO VARCHAR(20) PRIMARY KEY,
  Employee_Acc VARCHAR(30) NOT NULL UNIQUE,
  Employee_Pwd VARCHAR(32) NOT NULL,    -- Common.Turnencode(password)
  Employee_Name1 VARCHAR(30),
  Company_NO VARCHAR(20),
  Employee_ViewAllTF BOOLEAN DEFAULT FALSE,
  Employee_ManagerCalendar BOOLEAN DEFAULT FALSE,
  Employee_FirebaseID VARCHAR(255)
);

CREATE TABLE web_customer (
  Customer_NO VARCHAR(20) PRIMARY KEY,
  Customer_Name1 VARCHAR(50),
  Customer_Name2 VARCHAR(30),           -- short name shown in the search pick list
  Company_NO VARCHAR(20)
);

CREATE TABLE web_contracttype (
  CT_ID INT PRIMARY KEY,
  CT_Title VARCHAR(30)
);

CREATE TABLE web_aftersaleservice (    -- machines at customers
  ASS_NO VARCHAR(20) PRIMARY KEY,
  ASS_Name VARCHAR(50),                 -- the product (web_product.Product_Name)
  Customer_NO VARCHAR(20),
  ASS_Location VARCHAR(50),
  ASS_ContractType INT,
  ASS_ContractSDate VARCHAR(10),        -- yyyy-MM-dd as text: the app's IFNULL(ASS_ContractSDate,'')
  ASS_ContractEDate VARCHAR(10),        -- needs a text column on H2 (a DATE one fails there on NULL)
  ASS_ContractContent TEXT,
  ASS_SWVersion VARCHAR(20)
);

CREATE TABLE web_aftersaleserviced (   -- production history of a machine
  ASSd_ID INT AUTO_INCREMENT PRIMARY KEY,
  ASS_NO VARCHAR(20),
  ASSd_Title VARCHAR(50),
  ASSd_Content TEXT,
  ASSd_Sdate DATE
);

CREATE TABLE web_productclass (        -- product classes for function=product
  PC_ID INT PRIMARY KEY,
  PC_Name VARCHAR(20),
  PC_Name_EN VARCHAR(30),
  PC_Sort INT,
  PC_UpID INT,                          -- NULL for a top class
  PC_Code TEXT NOT NULL DEFAULT ''      -- a subclass's repair ids, joined by ';'
);

CREATE TABLE web_product (
  Product_ID INT PRIMARY KEY,
  Product_Name VARCHAR(50),
  ProductC_ID INT                       -- its subclass (web_productclass.PC_ID)
);

CREATE TABLE web_repair (              -- the repair-code tree of the knowledge base
  Repair_ID INT PRIMARY KEY,
  Repair_Name VARCHAR(100),
  Repair_Name_EN VARCHAR(100),
  Repair_Code VARCHAR(20),              -- '000' or '' for a node without a code
  Repair_Sort INT,
  Repair_UpMID INT,                     -- parent; NULL for a root
  Repair_Lv INT,
  Repair_Mcp VARCHAR(100),              -- picture under sys_images/app_knbase/Repair/
  Repair_Mcp_EN VARCHAR(100),
  Repair_Film VARCHAR(100),             -- film under sys_files/app_knbase/Repair/
  Repair_Content TEXT,                  -- HTML served by app_getdata.php
  Repair_Content_EN TEXT,
  Repair_Open INT DEFAULT 1
);

CREATE TABLE web_component (           -- parts, with a price in each currency
  Component_ID INT PRIMARY KEY,
  Component_NO VARCHAR(20),
  Component_Name VARCHAR(30),
  Component_Note VARCHAR(20),
  Component_Intro TEXT,
  Component_Unit VARCHAR(3),
  Component_Price INT,                  -- TWD
  Component_Sort INT,
  Component_Open INT DEFAULT 1,
  Component_Sdate DATE,
  Component_PriceUSD INT,
  Component_PriceEUR INT,
  Component_PriceCNY INT
);

CREATE TABLE web_call (
  Call_ID VARCHAR(20) PRIMARY KEY,
  Call_CallDate DATE,
  Call_CallTime VARCHAR(10),
  Call_CustomerNO VARCHAR(20),
  Call_CustomerName1 VARCHAR(50),
  Call_ASSName VARCHAR(50),
  Call_ASSNO VARCHAR(20),
  Call_Warranty VARCHAR(10),
  Call_AreaID VARCHAR(20),
  Call_AreaTitle VARCHAR(20),
  Call_ASSLocation VARCHAR(50),
  Call_CustomerUniform VARCHAR(10),
  Call_CustomerAddress VARCHAR(100),
  Call_CustomerPerson VARCHAR(20),
  Call_CustomerTel VARCHAR(20),
  Call_CustomerMobile VARCHAR(20),
  Call_CustomerEmail VARCHAR(50),
  Call_CSID INT,                        -- 3 assigned, 4 started, 5 uploaded, 6 closed
  Call_CSTitle VARCHAR(20),
  Call_Content TEXT,
  Call_HopeDate DATE,
  Call_Maker VARCHAR(20),
  Call_AssignDateTime DATETIME,
  Call_ServiceID VARCHAR(20),
  Call_ServiceTitle VARCHAR(20),
  Call_EmployeeNO VARCHAR(50),          -- one or more Employee_NO, comma separated
  Call_EmployeeName1 VARCHAR(50),
  Call_Joint VARCHAR(20),
  Call_ServiceDate DATE,
  Call_ServiceTime VARCHAR(10),         -- HH:mm
  Call_ServiceTimeS VARCHAR(20),        -- yyyy-MM-dd HH:mm:ss as Daka writes it
  Call_ServiceTimeE VARCHAR(20),
  Call_RepairCode VARCHAR(200),         -- comma lists
  Call_RepairName VARCHAR(500),
  Call_Responsibility VARCHAR(20),
  Call_Solution TEXT,
  Call_ServiceType VARCHAR(100),
  Call_RepairCompletion VARCHAR(100),
  Call_BIOSVer VARCHAR(20),
  Call_SoftwareVer VARCHAR(20),
  Call_Mcp VARCHAR(500),                -- photo names under app_images/, comma separated
  Call_Film VARCHAR(500),               -- film names under app_films/, comma separated
  Call_Invoice VARCHAR(20),
  Call_InvoiceTitle VARCHAR(50),
  Call_Note TEXT,
  Call_WorkingHours INT DEFAULT 0,
  Call_Freight INT DEFAULT 0,
  Call_ServiceFee INT DEFAULT 0,
  Call_Discount INT DEFAULT 0,
  Call_Subtotal INT DEFAULT 0,
  Call_Tax VARCHAR(10),
  Call_Currency VARCHAR(10),
  Call_Total INT DEFAULT 0,
  Call_StartLat VARCHAR(30),
  Call_EndLat VARCHAR(30),
  Call_Satisfaction INT DEFAULT 0,
  Call_signin TEXT                      -- '0x' + hex digits of a JPEG
);

CREATE TABLE web_calld (               -- parts of a call
  Calld_ID VARCHAR(30) PRIMARY KEY,     -- Call_ID + '_' + row number
  Call_ID VARCHAR(20),
  Calld_ComponentNO VARCHAR(20),
  Calld_ComponentName VARCHAR(30),
  Calld_ComponentNote VARCHAR(20),
  Calld_ComponentIntro TEXT,
  Calld_ComponentQuantity INT,
  Calld_ComponentPrice INT,
  Calld_ComponentMny INT
);

CREATE TABLE web_errorrecord (         -- upload errors sent from Base.ErrorMessage
  ID INT AUTO_INCREMENT PRIMARY KEY,
  Call_ID VARCHAR(20),
  DateTime VARCHAR(20),                 -- the app's yyyyMMddHHmmss text
  Message TEXT
);
