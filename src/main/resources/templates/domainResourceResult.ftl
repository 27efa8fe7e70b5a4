<#include "domainResource.ftl">
