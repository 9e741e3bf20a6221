package com.talrabex.webadmin.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The DispatcherServlet's own child context (web.xml registers it): the controllers, @Valid and
 * the message converters. Not a @Configuration, so the root context's scan of
 * com.talrabex.webadmin leaves it out.
 */
@EnableWebMvc
@ComponentScan("com.talrabex.webadmin.control")
public class WebMvcConfig {
}
