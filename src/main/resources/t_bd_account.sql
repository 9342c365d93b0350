create table if not exists t_bd_account (fid bigint primary key, faccounttableid bigint, flevel int)
