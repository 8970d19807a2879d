-- Blank profile catalogue attached as key_catalog (assets/key-catalog.sqlite), built by build.sh.
-- build.sh binds @reference_sha256 to the SHA-256 of the reference.sqlite it just built;
-- VehicleAdditions uses these rows only while that hash matches the installed base.
PRAGMA page_size=1024;
BEGIN;
CREATE TABLE va_metadata(key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE manufacturer(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE evidence(id INTEGER PRIMARY KEY, title TEXT, url TEXT, locator TEXT);
CREATE TABLE profile(id INTEGER PRIMARY KEY, label TEXT, manufacturer_id INTEGER, mechanical_type TEXT, evidence_id INTEGER);
CREATE TABLE catalog_blank(id INTEGER PRIMARY KEY, manufacturer_id INTEGER, article TEXT, status TEXT,
  profile_id INTEGER, execution TEXT, head_type TEXT, transponder_present INTEGER, transponder_type TEXT,
  features TEXT, evidence_id INTEGER, specification_evidence_id INTEGER);
-- One row per source blank (ICKey) that the catalogue recognises; kind 'oem' for OEM makers.
CREATE TABLE source_record(source_key_id INTEGER, group_id INTEGER, manufacturer_id INTEGER,
  original_value TEXT, kind TEXT, blank_id INTEGER);
CREATE TABLE oem_number(id INTEGER PRIMARY KEY, number TEXT, blank_id INTEGER, profile_id INTEGER, status TEXT);
CREATE TABLE oem_source(source_key_id INTEGER, oem_id INTEGER);
CREATE TABLE conflict(source_key_id INTEGER, kind TEXT, detail TEXT);
CREATE TABLE compatibility(left_id INTEGER, right_id INTEGER, kind TEXT, status TEXT, evidence_id INTEGER);
CREATE TABLE gcc_card_annotation(card_id INTEGER, number TEXT, ic_card_number TEXT, source_name TEXT, status TEXT, source TEXT);
CREATE TABLE va_gcc_guard(card_id INTEGER, number TEXT, ic_card_number TEXT, key_type INTEGER, alignment INTEGER, width_raw INTEGER);
CREATE TABLE gcc_reviewed_profile_alias(number TEXT, designation TEXT, authority TEXT, target_profile_id INTEGER);
CREATE TABLE gcc_review(number TEXT, designation TEXT, decision TEXT);
CREATE TABLE va_ic_manufacturer(manufacturer_id INTEGER, source_name TEXT, entity_id INTEGER);
CREATE TABLE va_brand_search_alias(entity_id INTEGER, value TEXT);
CREATE TABLE va_ic_model_alias(series_manufacturer_id INTEGER, value TEXT);
CREATE TABLE va_ic_link(series_manufacturer_id INTEGER PRIMARY KEY, snapshot_json TEXT);

INSERT INTO va_metadata VALUES ('format','klyuchograf-vehicle-names-gcc-preparation-1'),
 ('reference_sha256',@reference_sha256);
INSERT INTO manufacturer VALUES (1,'Silca'),(2,'JMA'),(3,'Ford');
INSERT INTO evidence VALUES (1,'Silca key blank catalogue',NULL,'FO21'),(2,'JMA key blank catalogue',NULL,'FO-6D'),
 (3,'Silca key blank catalogue',NULL,'HU66');
-- Profiles for blank groups 1 (FO21) and 3 (HU66) of the reference; the OEM key 4 reaches profile 1
-- through its OEM number; JMA HU-66 (key 9) carries a size conflict.
INSERT INTO profile VALUES (1,'FO21',1,'flat, one side',1),(2,'HU66',1,'flat, two sides',3);
INSERT INTO catalog_blank VALUES (1,1,'FO21','confirmed',1,'standard','metal',0,NULL,NULL,1,NULL),
 (2,2,'FO-6D','confirmed',1,'standard','metal',0,NULL,NULL,2,NULL),
 (3,1,'HU66','confirmed',2,'standard','metal',0,NULL,NULL,3,NULL);
INSERT INTO source_record VALUES (1,1,1,'FO21','catalog',1),(3,1,2,'FO-6D','catalog',2),
 (4,1,3,'1 079 414','oem',NULL),(8,3,1,'HU66','catalog',3);
INSERT INTO oem_number VALUES (1,'1 079 414',1,1,'confirmed');
INSERT INTO oem_source VALUES (4,1);
INSERT INTO conflict VALUES (9,'dimension_conflict','Blade width differs between catalogues');
INSERT INTO compatibility VALUES (1,2,'interchangeable','confirmed',2);

-- GCC annotation of card 1 (guarded by its number, key type, alignment and blade width) and a
-- reviewed alias of profile 1.
INSERT INTO gcc_card_annotation VALUES (1,'1121','101','FO21','confirmed','catalogue');
INSERT INTO va_gcc_guard VALUES (1,'1121','101',1,0,850);
INSERT INTO gcc_reviewed_profile_alias VALUES ('1121','FO21','Silca',1);
INSERT INTO gcc_review VALUES ('1121','FO-6D','rejected');

-- Search aliases (Chinese-autos mode): brands, and a model alias bound to verified link 9.
INSERT INTO va_ic_manufacturer VALUES (2,'Volkswagen',1),(4,'Hyundai',2);
INSERT INTO va_brand_search_alias VALUES (1,'VW'),(1,'Фольксваген'),(2,'Хендай');
INSERT INTO va_ic_model_alias VALUES (9,'Гольф');
INSERT INTO va_ic_link VALUES (9,'{"SeriesManufacturerID":"9","ManufacturerID":"2","Manufacturer":"Volkswagen","ModelID":"21","Model":"Golf","SubModelID":"211","SubModel":"IV","YearStart":"1997","YearFinish":"2003","SeriesID":"103","CardID":"2","ICCardNumber":"102","SeriesType":"1","SeriesNoteID":"2","SeriesManufacturerNoteID":"5","SeriesNoteEN":"The code is on a tag supplied with the vehicle.","ManufacturerNoteEN":"Doors and boot","MissingData":"0","NotComplete":"0","NotReleased":"0","KeyType":"2","KeyAlignment":"1","TotalNoOfAxes":"2","TotalNoOfCuts":"12","AxisCuts":"6;6","CutsDesc":"6+6 cuts"}');
COMMIT;
