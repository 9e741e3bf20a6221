/*
 * Root configuration that pulls the web admin, Hibernate and security bean definitions into one
 * Spring context.
 */
package com.talrabex.webadmin.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value = {WebAdminAppConfig.class, HibernateConfig.class, SecurityConfig.class})
public class AppConfig {

}
