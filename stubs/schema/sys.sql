-- Stand-in schema of the platform's and other apps' tables on route sys (flex properties, bastax tax orgs and tax organs).
CREATE TABLE t_bas_flex_property (fid BIGINT, fentryid BIGINT, fmasterid BIGINT, findex BIGINT, fflexfield VARCHAR(30), fnumber VARCHAR(50), fname VARCHAR(100), fstatus CHAR(1), fenable CHAR(1), fvaluetype VARCHAR(10), fvaluesource VARCHAR(100), fcreatorid BIGINT, fauditorid BIGINT, fcreateorgid BIGINT);
CREATE TABLE t_bas_flex_property_l (fpkid VARCHAR(36), fentryid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(100));
CREATE TABLE t_bastax_taxorg (fid BIGINT, forgid BIGINT);
CREATE TABLE t_bastax_taxorg_entity (fid BIGINT, fentryid BIGINT, ftaxationsys BIGINT);
CREATE TABLE t_bastax_taxorgan (fid BIGINT, ftaxorganaddress BIGINT);
CREATE TABLE t_bas_flex_value (fid BIGINT, ftype VARCHAR(30), fvalue VARCHAR(2000));
