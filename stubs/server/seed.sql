-- Stand-in for the company web service's data (not the real thing): a small seed for the
-- stand-in server. Dates are relative to the day the seed runs (CURRENT_DATE).
--
-- Test accounts (Employee_Pwd holds Common.Turnencode(password)):
--   tech / tech1234  E001 Tech Chen, company C01: sees only its own company and calls
--                    (Employee_ViewAllTF false, Employee_ManagerCalendar false)
--   boss / boss5678  E002 Boss Lin, company C02: sees all (both flags true)

INSERT INTO web_company (Company_NO, Company_Name, Company_CurrencyID) VALUES
 ('C01', 'Excetek Taiwan', 1), ('C02', 'Excetek China', 2), ('C03', 'Excetek Europe', 3), ('C04', 'Excetek USA', 4);

INSERT INTO web_employee (Employee_NO, Employee_Acc, Employee_Pwd, Employee_Name1, Company_NO,
 Employee_ViewAllTF, Employee_ManagerCalendar) VALUES
 ('E001', 'tech', '59be683013c37abde9e26b347d90701e', 'Tech Chen', 'C01', FALSE, FALSE),
 ('E002', 'boss', '112dfd8bc1d15770ad73dad7663276de', 'Boss Lin', 'C02', TRUE, TRUE);

INSERT INTO web_customer (Customer_NO, Customer_Name1, Customer_Name2, Company_NO) VALUES
 ('K001', 'Acme Tools Co., Ltd.', 'Acme', 'C01'),
 ('K005', 'Delta Works Co., Ltd.', 'Delta', 'C01'),
 ('K002', 'Beijing Precision Ltd.', 'Beijing', 'C02'),
 ('K003', 'Euro Mech GmbH', 'EuroMech', 'C03'),
 ('K004', 'US Automation Inc.', 'USAuto', 'C04');

INSERT INTO web_contracttype (CT_ID, CT_Title) VALUES (1, 'Warranty'), (2, 'Maintenance contract'), (3, 'No contract');

INSERT INTO web_aftersaleservice (ASS_NO, ASS_Name, Customer_NO, ASS_Location, ASS_ContractType,
 ASS_ContractSDate, ASS_ContractEDate, ASS_ContractContent, ASS_SWVersion) VALUES
 ('M001', 'EX-300', 'K001', 'Hall A', 1, FORMATDATETIME(DATEADD(DAY, -200, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, 165, CURRENT_DATE), 'yyyy-MM-dd'),
  'Warranty for one year: parts and labour free of charge.', '1.2.0'),
 ('M005', 'EX-500', 'K005', 'Line 2', 2, FORMATDATETIME(DATEADD(DAY, -100, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, 265, CURRENT_DATE), 'yyyy-MM-dd'),
  'Maintenance contract: two visits a year, parts charged.', '2.0.1'),
 ('M002', 'EX-500', 'K002', 'Plant 1', 2, FORMATDATETIME(DATEADD(DAY, -30, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, 335, CURRENT_DATE), 'yyyy-MM-dd'),
  'Maintenance contract: four visits a year.', '2.0.0'),
 ('M003', 'EX-300', 'K003', 'Workshop', 1, FORMATDATETIME(DATEADD(DAY, -10, CURRENT_DATE), 'yyyy-MM-dd'), FORMATDATETIME(DATEADD(DAY, 355, CURRENT_DATE), 'yyyy-MM-dd'),
  'Warranty for one year.', '1.1.5'),
 ('M004', 'EX-700', 'K004', 'Bay 4', 3, NULL, NULL, NULL, '3.0.0');

INSERT INTO web_aftersaleserviced (ASS_NO, ASSd_Title, ASSd_Content, ASSd_Sdate) VALUES
 ('M001', 'Installed', 'Installed and tested at the customer.', DATEADD(DAY, -200, CURRENT_DATE)),
 ('M001', 'Firmware update', 'Firmware updated to 1.2.0.', DATEADD(DAY, -60, CURRENT_DATE));

INSERT INTO web_productclass (PC_ID, PC_Name, PC_Name_EN, PC_Sort, PC_UpID, PC_Code) VALUES
 (1, '控制器', 'Controllers', 1, NULL, ''),
 (2, '驅動器', 'Drives', 2, NULL, ''),
 (11, 'EX-300系列', 'EX-300 series', 11, 1, '101;102;111'),
 (12, 'EX-500系列', 'EX-500 series', 12, 1, '112;121'),
 (21, 'EX-700系列', 'EX-700 series', 21, 2, '121;122');

INSERT INTO web_product (Product_ID, Product_Name, ProductC_ID) VALUES (1, 'EX-300', 11), (2, 'EX-500', 12), (3, 'EX-700', 21);

INSERT INTO web_repair (Repair_ID, Repair_Name, Repair_Name_EN, Repair_Code, Repair_Sort, Repair_UpMID, Repair_Lv,
 Repair_Mcp, Repair_Mcp_EN, Repair_Film, Repair_Content, Repair_Content_EN, Repair_Open) VALUES
 (100, '電源', 'Power', '000', 1, NULL, 1, NULL, NULL, NULL, NULL, NULL, 1),
 (101, '無法開機', 'No power', 'P01', 1, 100, 2, 'R101.png', 'R101.png', 'R101.mp4',
  '<p>檢查電源線與保險絲。</p>', '<p>Check the power cord and the fuse.</p>', 1),
 (102, '保險絲燒毀', 'Fuse blown', 'P02', 2, 100, 2, NULL, NULL, NULL, NULL, NULL, 1),
 (103, '過熱', 'Overheat', '000', 3, 100, 2, NULL, NULL, NULL, NULL, NULL, 1),
 (111, '風扇停止', 'Fan stopped', 'P11', 1, 103, 3, NULL, NULL, NULL, NULL, NULL, 1),
 (112, '散熱片積塵', 'Dusty heat sink', 'P12', 2, 103, 3, NULL, NULL, NULL, NULL, NULL, 1),
 (120, '運動控制', 'Motion', '000', 2, NULL, 1, NULL, NULL, NULL, NULL, NULL, 1),
 (121, '軸警報', 'Axis alarm', 'M01', 1, 120, 2, NULL, NULL, NULL, NULL, NULL, 1),
 (122, '編碼器故障', 'Encoder fault', 'M02', 2, 120, 2, NULL, NULL, NULL, NULL, NULL, 1),
 (130, '停用', 'Retired', '000', 3, NULL, 1, NULL, NULL, NULL, NULL, NULL, 0);

INSERT INTO web_component (Component_ID, Component_NO, Component_Name, Component_Note, Component_Intro, Component_Unit,
 Component_Price, Component_Sort, Component_Open, Component_Sdate, Component_PriceUSD, Component_PriceEUR, Component_PriceCNY) VALUES
 (1, 'PS-100', 'Power supply', '', '24 V 100 W', 'pc', 1200, 1, 1, DATEADD(DAY, -400, CURRENT_DATE), 40, 36, 280),
 (2, 'FU-5A', 'Fuse', '', '5 A slow', 'pc', 50, 2, 1, DATEADD(DAY, -400, CURRENT_DATE), 2, 2, 12),
 (3, 'FN-80', 'Cooling fan', '', '80 mm 24 V', 'pc', 800, 3, 1, DATEADD(DAY, -400, CURRENT_DATE), 27, 24, 185),
 (4, 'EN-1K', 'Encoder', '', '1000 ppr', 'pc', 3500, 4, 1, DATEADD(DAY, -400, CURRENT_DATE), 115, 105, 810),
 (5, 'OLD-1', 'Retired part', '', 'no longer sold', 'pc', 999, 5, 0, DATEADD(DAY, -900, CURRENT_DATE), 33, 30, 230);

-- Calls: today and later ones to download (state 3), one started (4), one of yesterday, one shared
-- by both employees, and earlier finished calls of machines M001 and M002 (states 5 and 6).
INSERT INTO web_call (Call_ID, Call_CallDate, Call_CallTime, Call_CustomerNO, Call_CustomerName1, Call_ASSName, Call_ASSNO,
 Call_Warranty, Call_ASSLocation, Call_CustomerUniform, Call_CustomerAddress, Call_CustomerPerson, Call_CustomerTel,
 Call_CustomerMobile, Call_CustomerEmail, Call_CSID, Call_CSTitle, Call_Content, Call_EmployeeNO, Call_EmployeeName1,
 Call_ServiceDate, Call_ServiceTime) VALUES
 ('A1001', DATEADD(DAY, -2, CURRENT_DATE), '08:10', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 3, 'Assigned',
  'Machine does not power on.', 'E001', 'Tech Chen', CURRENT_DATE, '09:30'),
 ('A1002', DATEADD(DAY, -1, CURRENT_DATE), '16:20', 'K005', 'Delta Works Co., Ltd.', 'EX-500', 'M005', 'No', 'Line 2', '87654321',
  '8 River St, Taoyuan', 'Ms. Lee', '03-3456-7890', '0922-456-789', 'lee@delta.example', 3, 'Assigned',
  'Fan is noisy.', 'E001', 'Tech Chen', CURRENT_DATE, '14:00'),
 ('A1003', DATEADD(DAY, -1, CURRENT_DATE), '10:00', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 3, 'Assigned',
  'Yearly maintenance.', 'E001', 'Tech Chen', DATEADD(DAY, 3, CURRENT_DATE), '10:00'),
 ('A1004', DATEADD(DAY, -3, CURRENT_DATE), '11:45', 'K005', 'Delta Works Co., Ltd.', 'EX-500', 'M005', 'No', 'Line 2', '87654321',
  '8 River St, Taoyuan', 'Ms. Lee', '03-3456-7890', '0922-456-789', 'lee@delta.example', 4, 'In service',
  'Axis alarm after restart.', 'E001', 'Tech Chen', CURRENT_DATE, '08:00'),
 ('A1005', CURRENT_DATE, '09:00', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 3, 'Assigned',
  'Training for new operators.', 'E001,E002', 'Tech Chen,Boss Lin', DATEADD(DAY, 7, CURRENT_DATE), '13:30'),
 ('A1006', DATEADD(DAY, -5, CURRENT_DATE), '15:00', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 3, 'Assigned',
  'Screen flickers.', 'E001', 'Tech Chen', DATEADD(DAY, -1, CURRENT_DATE), '15:30'),
 ('A0901', DATEADD(DAY, -62, CURRENT_DATE), '09:15', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 6, 'Closed',
  'No power in the morning.', 'E001', 'Tech Chen', DATEADD(DAY, -60, CURRENT_DATE), '10:00'),
 ('A0902', DATEADD(DAY, -31, CURRENT_DATE), '13:40', 'K001', 'Acme Tools Co., Ltd.', 'EX-300', 'M001', 'Yes', 'Hall A', '12345678',
  '1 Harbor Rd, Taipei', 'Mr. Wang', '02-2345-6789', '0912-345-678', 'wang@acme.example', 5, 'Uploaded',
  'Cabinet too hot.', 'E001', 'Tech Chen', DATEADD(DAY, -30, CURRENT_DATE), '14:00'),
 ('B2001', DATEADD(DAY, -1, CURRENT_DATE), '09:00', 'K002', 'Beijing Precision Ltd.', 'EX-500', 'M002', 'No', 'Plant 1', '91110000',
  '5 Chang An Ave, Beijing', 'Mr. Zhang', '010-1234-5678', '138-0000-0000', 'zhang@bjp.example', 3, 'Assigned',
  'Encoder error on axis 2.', 'E002', 'Boss Lin', CURRENT_DATE, '10:00'),
 ('B2002', DATEADD(DAY, -1, CURRENT_DATE), '09:30', 'K003', 'Euro Mech GmbH', 'EX-300', 'M003', 'Yes', 'Workshop', 'DE123456',
  '12 Hauptstrasse, Stuttgart', 'Mr. Klein', '+49 711 123456', '+49 170 123456', 'klein@euromech.example', 3, 'Assigned',
  'Fuse blows at start.', 'E002', 'Boss Lin', DATEADD(DAY, 2, CURRENT_DATE), '09:00'),
 ('B2003', CURRENT_DATE, '08:00', 'K004', 'US Automation Inc.', 'EX-700', 'M004', 'No', 'Bay 4', 'US987654',
  '100 Main St, Austin', 'Ms. Smith', '+1 512 555 0100', '+1 512 555 0101', 'smith@usauto.example', 3, 'Assigned',
  'Drive alarm.', 'E002', 'Boss Lin', DATEADD(DAY, 5, CURRENT_DATE), '15:00'),
 ('B2004', DATEADD(DAY, -12, CURRENT_DATE), '10:30', 'K002', 'Beijing Precision Ltd.', 'EX-500', 'M002', 'No', 'Plant 1', '91110000',
  '5 Chang An Ave, Beijing', 'Mr. Zhang', '010-1234-5678', '138-0000-0000', 'zhang@bjp.example', 6, 'Closed',
  'Fan stopped.', 'E002', 'Boss Lin', DATEADD(DAY, -10, CURRENT_DATE), '11:00');

-- Assigned at 09:00 on the day each call came in; then what the technician recorded on the started
-- and finished calls.
UPDATE web_call SET Call_AssignDateTime = DATEADD(HOUR, 9, CAST(Call_CallDate AS TIMESTAMP));
UPDATE web_call SET Call_ServiceTimeS = CONCAT(FORMATDATETIME(CURRENT_DATE, 'yyyy-MM-dd'), ' 08:05:00'),
 Call_StartLat = '25.0330,121.5654' WHERE Call_ID = 'A1004';
UPDATE web_call SET Call_ServiceTimeS = CONCAT(FORMATDATETIME(Call_ServiceDate, 'yyyy-MM-dd'), ' 10:05:00'),
 Call_ServiceTimeE = CONCAT(FORMATDATETIME(Call_ServiceDate, 'yyyy-MM-dd'), ' 11:20:00'),
 Call_StartLat = '25.0330,121.5654', Call_EndLat = '25.0331,121.5655', Call_Responsibility = '1', Call_Tax = '5',
 Call_ServiceType = '故障維修', Call_RepairCompletion = '一次維修,一次完成', Call_Satisfaction = 5
 WHERE Call_ID IN ('A0901', 'A0902', 'B2004');
UPDATE web_call SET Call_RepairCode = 'P01,P02', Call_RepairName = 'No power,Fuse blown',
 Call_Solution = 'Replaced the power supply and the fuse.', Call_Note = 'Customer to check the mains voltage.',
 Call_Currency = '新台幣', Call_WorkingHours = 1000, Call_Freight = 300, Call_ServiceFee = 500, Call_Discount = 0,
 Call_Subtotal = 3100, Call_Total = 3255, Call_Mcp = 'A0901_1.jpg,A0901_2.jpg', Call_Film = 'A0901_1.mp4',
 Call_signin = '0xFFD8FFE000104A46494600010200000100010000FFDB004300080606070605080707070909080A0C140D0C0B0B0C1912130F141D1A1F1E1D1A1C1C20242E2720222C231C1C2837292C30313434341F27393D38323C2E333432FFDB0043010909090C0B0C180D0D1832211C213232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232FFC00011080018003C03012200021101031101FFC4001F0000010501010101010100000000000000000102030405060708090A0BFFC400B5100002010303020403050504040000017D01020300041105122131410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25262728292A3435363738393A434445464748494A535455565758595A636465666768696A737475767778797A838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FAFFC4001F0100030101010101010101010000000000000102030405060708090A0BFFC400B51100020102040403040705040400010277000102031104052131061241510761711322328108144291A1B1C109233352F0156272D10A162434E125F11718191A262728292A35363738393A434445464748494A535455565758595A636465666768696A737475767778797A82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FAFFDA000C03010002110311003F00F7FA2B9FF1B7FC245FF0885F7FC229FF0021BFDDFD9BFD5FFCF45DDFEB3E5FB9BBAFF3AF1FFF008C87FF003FD9F401F40515F3FF00FC643FF9FECFA3FE321FFCFF0067D007D01457CFFF00F190FF00E7FB3E8FF8C87FF3FD9F401F40515E3FE09FF85CBFF097D8FF00C257FF00204FDE7DA7FE3CFF00E79B6DFF0057F37DFDBD3F957B0500145145001451450014514500145145007FFFD9'
 WHERE Call_ID = 'A0901';
UPDATE web_call SET Call_RepairCode = 'P11', Call_RepairName = 'Fan stopped', Call_Solution = 'Replaced the cooling fan.',
 Call_Currency = '新台幣', Call_WorkingHours = 500, Call_Freight = 0, Call_ServiceFee = 500, Call_Discount = 100,
 Call_Subtotal = 1700, Call_Total = 1785 WHERE Call_ID = 'A0902';
UPDATE web_call SET Call_RepairCode = 'P11', Call_RepairName = 'Fan stopped', Call_Solution = 'Replaced the cooling fan.',
 Call_Currency = '人民幣', Call_WorkingHours = 100, Call_Freight = 50, Call_ServiceFee = 0, Call_Discount = 0,
 Call_Subtotal = 335, Call_Total = 352, Call_Mcp = 'B2004_1.jpg' WHERE Call_ID = 'B2004';

INSERT INTO web_calld (Calld_ID, Call_ID, Calld_ComponentNO, Calld_ComponentName, Calld_ComponentNote, Calld_ComponentIntro,
 Calld_ComponentQuantity, Calld_ComponentPrice, Calld_ComponentMny) VALUES
 ('A0901_1', 'A0901', 'PS-100', 'Power supply', '', '24 V 100 W', 1, 1200, 1200),
 ('A0901_2', 'A0901', 'FU-5A', 'Fuse', '', '5 A slow', 2, 50, 100),
 ('A0902_1', 'A0902', 'FN-80', 'Cooling fan', '', '80 mm 24 V', 1, 800, 800),
 ('B2004_1', 'B2004', 'FN-80', 'Cooling fan', '', '80 mm 24 V', 1, 185, 185);
