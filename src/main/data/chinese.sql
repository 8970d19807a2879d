-- Chinese-autos catalogue attached as chinese_catalog (assets/chinese-instacode.sqlite), built by
-- build.sh. build.sh binds @reference_sha256 to the SHA-256 of the reference.sqlite it just built;
-- ChineseCatalog attaches these rows only while that hash matches the installed base.
-- ICMfg/ICMod/ICSer/ICSmf/ICSkb keep the main tables' columns and order, with ids disjoint from
-- reference.sql. Each series copies its released template series onto the same shipped card; its
-- guard_json holds that card and its axes as reference.sql ships them, so a changed card drops it.
PRAGMA page_size=1024;
BEGIN;
CREATE TABLE kg_metadata(key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE kg_series(series_id INTEGER PRIMARY KEY, card_id INTEGER, template_series_id INTEGER,
  guard_json TEXT, source_json TEXT);
-- One row per ICSmf link: the Xhorse make, model, years and blank it was taken from.
CREATE TABLE kg_context(link_id INTEGER PRIMARY KEY, series_id INTEGER, source_brand TEXT,
  source_model TEXT, source_years TEXT, blank_label TEXT);
-- level 'brands': target_id is the ManufacturerID; 'models': target_id is the ModelID of brand_id.
CREATE TABLE kg_alias(level TEXT, brand_id INTEGER, target_id INTEGER, value TEXT);
CREATE TABLE ICMfg(ManufacturerID INTEGER PRIMARY KEY, Manufacturer TEXT);
CREATE TABLE ICMod(ModelID INTEGER PRIMARY KEY, Model TEXT);
CREATE TABLE ICSer(SeriesID INTEGER PRIMARY KEY, CardID INTEGER, SeriesDescription TEXT, SeriesType INTEGER,
  SeriesStart TEXT, SeriesEnd TEXT, Mask TEXT, BittingSplit TEXT, ValidCharacters TEXT, StorageType TEXT,
  SpecialBittingData TEXT, AxisCuts TEXT, DirectCodeReverse INTEGER, BittingTable1 INTEGER, BittingTable2 INTEGER,
  NeedPassword INTEGER, NotReleased INTEGER, SeriesNoteID INTEGER, SeriesManufacturingID INTEGER,
  GUIExternalID INTEGER, MissingData INTEGER, NotComplete INTEGER, CutsDesc TEXT);
CREATE TABLE ICSmf(SeriesManufacturerID INTEGER PRIMARY KEY, SeriesID INTEGER, ManufacturerID INTEGER,
  ModelID INTEGER, SubModelID INTEGER, YearStart INTEGER, YearFinish INTEGER, KeyWaferLocationID INTEGER,
  SeriesManufacturerNoteID INTEGER);
CREATE TABLE ICSkb(SeriesManufacturerID INTEGER, SeriesID INTEGER, KeyBlankGroupID INTEGER);

INSERT INTO kg_metadata VALUES ('format','klyuchograf-chinese-instacode-1'),
 ('reference_sha256',@reference_sha256);

-- Chery (Tiggo 7, Arrizo 5) and Geely (Coolray); the same makes as vehicle-research.json.
INSERT INTO ICMfg VALUES (1401,'Chery'),(1402,'Geely');
INSERT INTO ICMod VALUES (1411,'Tiggo 7'),(1412,'Arrizo 5'),(1421,'Coolray');
-- 301 and 303 follow template 102 (card 1), 302 template 103 (card 2); notes are not carried over.
INSERT INTO ICSer VALUES
 (301,1,'Chery Tiggo 7 - card 101',1,'11111','55555','11111','','12345','D','','5',0,0,0,0,0,NULL,NULL,1,0,0,'5 cuts'),
 (302,2,'Chery Arrizo 5 - card 102',1,'AAAAAA','DDDDDD','111111','','ABCD','B','A=14;B=23;C=32;D=41','6;6',0,0,0,0,0,NULL,NULL,2,0,0,'6+6 cuts'),
 (303,1,'Geely Coolray - card 101',1,'11111','55555','11111','','12345','D','','5',0,0,0,0,0,NULL,NULL,1,0,0,'5 cuts');
INSERT INTO ICSmf VALUES (301,301,1401,1411,NULL,2016,2020,NULL,NULL),(302,302,1401,1412,NULL,2016,2022,NULL,NULL),
 (303,303,1402,1421,NULL,2019,NULL,NULL,NULL);
-- The template's blank groups: 2 on card 1, 3 on card 2.
INSERT INTO ICSkb VALUES (301,301,2),(302,302,3),(303,303,2);

INSERT INTO kg_context VALUES (301,301,'CHERY','TIGGO 7','2016-2020','HY15'),
 (302,302,'CHERY','ARRIZO 5','2016-2022','HU66'),(303,303,'GEELY','COOLRAY','2019-','HY15');
INSERT INTO kg_alias VALUES ('brands',1401,1401,'Qirui'),('brands',1401,1401,'奇瑞'),('brands',1401,1401,'Чери'),
 ('brands',1402,1402,'Jili'),('brands',1402,1402,'吉利'),('brands',1402,1402,'Джили'),
 ('models',1401,1411,'Ruihu 7'),('models',1401,1411,'瑞虎7'),('models',1401,1412,'Airuize 5'),
 ('models',1401,1412,'艾瑞泽5'),('models',1402,1421,'Binyue'),('models',1402,1421,'缤越');

-- Guards: every column of ICCrd and of each ICCax row (in AxisNo order) of the card as shipped.
WITH guard(card_id, json) AS (VALUES
 (1,'{"card":{"CardID":1,"ICCardNumber":"101","Description":"Flat key, 5 cuts, one side","SilcaCardNumber":"0121","HPCCardNumber":"1121","KeyType":1,"KeyAlignment":0,"TotalNoOfAxes":1,"TotalNoOfCuts":5,"CanShowCutKey":1,"CanUseCuttingTree":1,"CardNoteID":1},
 "axes":[{"CardAxisID":1,"CardID":1,"AxisNo":1,"KeyType":1,"NoOfCuts":5,"Symbols":"1;2;3;4;5","Depths":"800;740;680;620;560","Spaces":"400;800;1200;1600;2000","SpaceSymbols":"1;2;3;4;5","Flats":"100;100;100;100;100","CutAngles":"90;90;90;90;90","FixedDepths":"","Rotations":"","AxisOrigin":"","CutTypes":"N;N;N;N;N","Symmetries":"0","NoOfSymmetries":1,"BladeWidth":850,"BladeThickness":200,"StemDiameter":null,"StemOffset":null,"CutDepth":null}]}'),
 (2,'{"card":{"CardID":2,"ICCardNumber":"102","Description":"Flat key, 6 cuts each side","SilcaCardNumber":"0122","HPCCardNumber":"1122","KeyType":2,"KeyAlignment":1,"TotalNoOfAxes":2,"TotalNoOfCuts":12,"CanShowCutKey":1,"CanUseCuttingTree":1,"CardNoteID":2},
 "axes":[{"CardAxisID":2,"CardID":2,"AxisNo":1,"KeyType":2,"NoOfCuts":6,"Symbols":"1;2;3;4","Depths":"800;720;640;560","Spaces":"350;700;1050;1400;1750;2100","SpaceSymbols":"1;2;3;4;5;6","Flats":"80;80;80;80;80;80","CutAngles":"90;90;90;90;90;90","FixedDepths":"","Rotations":"","AxisOrigin":"","CutTypes":"N;N;N;N;N;N","Symmetries":"0","NoOfSymmetries":1,"BladeWidth":900,"BladeThickness":200,"StemDiameter":null,"StemOffset":null,"CutDepth":null},
 {"CardAxisID":3,"CardID":2,"AxisNo":2,"KeyType":2,"NoOfCuts":6,"Symbols":"1;2;3;4","Depths":"800;720;640;560","Spaces":"350;700;1050;1400;1750;2100","SpaceSymbols":"1;2;3;4;5;6","Flats":"80;80;80;80;80;80","CutAngles":"90;90;90;90;90;90","FixedDepths":"","Rotations":"","AxisOrigin":"","CutTypes":"N;N;N;N;N;N","Symmetries":"180","NoOfSymmetries":1,"BladeWidth":900,"BladeThickness":200,"StemDiameter":null,"StemOffset":null,"CutDepth":null}]}')),
 s(series_id, card_id, template_series_id, source) AS (VALUES
 (301,1,102,'{"source_id":"chery","xhorse_brand":"CHERY","xhorse_model":"TIGGO 7"}'),
 (302,2,103,'{"source_id":"chery","xhorse_brand":"CHERY","xhorse_model":"ARRIZO 5"}'),
 (303,1,102,'{"source_id":"geely","xhorse_brand":"GEELY","xhorse_model":"COOLRAY"}'))
INSERT INTO kg_series SELECT series_id, card_id, template_series_id, g.json, source FROM s JOIN guard g USING(card_id)
 ORDER BY series_id;
COMMIT;
