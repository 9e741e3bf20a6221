/*
 * Abstract base that makes every collection-aware controller accept an Editor through setInscribe
 * and implement one request handler that answers a ModelAndView. It holds no state itself.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Base of controllers that work on the editor's collections; each takes the editor through setInscribe.
 */
public abstract class CollectionAwareMultiActionController {

    public abstract void setInscribe(Editor editor);

    protected abstract ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception;
}
