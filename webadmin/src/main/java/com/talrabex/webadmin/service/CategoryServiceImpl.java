package com.talrabex.webadmin.service;

/** Constructed by WebAdminAppConfig only; no controller here calls it. */
public class CategoryServiceImpl {
}
