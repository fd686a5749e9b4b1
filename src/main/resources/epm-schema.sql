-- Tables of the approval logic that the SQL of the code names (H2; ids BIGINT, flags and texts
-- VARCHAR, times TIMESTAMP).

create table t_eb_approvebill (
    fid bigint,
    fmodelid bigint,
    fdimversionnew bigint,
    fdimperiodnew bigint,
    fdimdatatype bigint,
    feborgid bigint
);

create table t_eb_reportprocess (
    fid bigint,
    fmodel bigint,
    fperiod bigint,
    fdatatype bigint,
    fversion bigint,
    fentity bigint,
    fsubmitentity bigint,
    ftemplate bigint,
    fapprovebill bigint,
    fmodifier bigint,
    fstatus varchar,
    fsubmitdate timestamp,
    fsubmituser bigint
);

create table t_eb_approvedesc (
    fid bigint,
    fprocessid bigint,
    fdesc varchar
);

create table t_eb_approvebailorg (
    fid bigint
);

create table t_eb_approverejectopinion (
    fid bigint,
    fprocessid bigint,
    fmustreject varchar,
    fopinion varchar,
    fauditnode varchar,
    frejectnode varchar,
    frejectstatus varchar,
    frejectuser bigint,
    frejecttime timestamp,
    fdiscard varchar,
    fiscurinstance varchar
);

-- fisused is not written by the insert; new rows are unused ('0').
create table t_eb_approverejectopinion_tmp (
    fid bigint,
    fprocessid bigint,
    fmustreject varchar,
    fopinion varchar,
    fauditnode varchar,
    frejectnode varchar,
    frejectuser bigint,
    frejecttime timestamp,
    fisused varchar default '0'
);

create table t_eb_approverejectstatus (
    fid bigint,
    fapprovebillid bigint,
    fisreject varchar,
    fprocessid bigint,
    frejectuser bigint,
    frejecttime timestamp
);

create table t_eb_localapproveopinion (
    fid bigint,
    fprocessid bigint,
    ftype varchar,
    fopinion varchar,
    fapprovetime timestamp,
    fapproveuser bigint,
    fmainjob varchar
);

create table t_eb_task (
    fid bigint,
    fapprovaltypeid bigint
);
