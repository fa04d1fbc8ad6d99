<?xml version="1.0" encoding="UTF-8"?>
<!-- The short display of a UMDM: main title, other titles, pid and handle -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/descMeta">
    <short>
      <title><xsl:value-of select="title[@type='main']"/></title>
      <xsl:for-each select="title[not(@type='main')]">
        <otherTitle><xsl:value-of select="."/></otherTitle>
      </xsl:for-each>
      <pid><xsl:value-of select="pid"/></pid>
      <handle><xsl:value-of select="identifier[@type='handle']"/></handle>
    </short>
  </xsl:template>
</xsl:stylesheet>
